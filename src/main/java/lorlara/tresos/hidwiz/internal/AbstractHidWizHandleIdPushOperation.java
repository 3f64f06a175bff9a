/*
 * Base class for handle ID push operations. It accepts only handle ID events and runs the
 * subclass's doExecute and then the inherited handling, with error logging forced on for both. It
 * also offers a lookup of a module's release version from the ECU configuration context.
 */
package lorlara.tresos.hidwiz.internal;

import lorlara.tresos.guidedconfig.api.context.ECUConfigContext;
import lorlara.tresos.guidedconfig.api.pushservice.AbstractPushEvent;
import lorlara.tresos.guidedconfig.api.pushservice.operations.handleid.AbstractHandleIdPushOperation;
import lorlara.tresos.guidedconfig.api.pushservice.operations.handleid.HandleIdEvent;
import lorlara.tresos.launcher2.api.module.ModuleDescription;
import lorlara.tresos.launcher2.api.module.ModuleVersion;
import lorlara.tresos.lib2.api.options.Options;

import java.util.Optional;

public abstract class AbstractHidWizHandleIdPushOperation extends AbstractHandleIdPushOperation {

    @Override
    public void doInvoke(AbstractPushEvent pushEvent) {
        // Other event types are ignored silently, so neither doExecute nor the inherited handling
        // runs for them.
        if(!(pushEvent instanceof HandleIdEvent)) {
            return;
        }
        // The previous global setting is saved so the finally block restores it even when
        // doExecute or the base call throws.
        boolean logErrors = Options.getLogErrors();
        Options.setLogErrors(true);
        try {
            // Subclass work always runs before the inherited doInvoke.
            doExecute((HandleIdEvent) pushEvent);
            super.doInvoke(pushEvent);
        } finally {
            Options.setLogErrors(logErrors);
        }
    }

    protected abstract void doExecute(HandleIdEvent event);

    protected ModuleVersion getASRReleaseVersion(ECUConfigContext ecc,
            String moduleType) {
        ModuleVersion ret = null;
        // Takes the first module description whose type equals moduleType and returns its release
        // version, or null when none matches. moduleType must not be null because equals is called
        // on it.
        Optional<ModuleDescription> moduleDesc = ecc.getModuleDescriptions().stream().
                filter(md -> moduleType.equals(md.getType())).findFirst();
        if (moduleDesc.isPresent()) {
            ret = moduleDesc.get().getRelVersion();
        }
        return ret;
    }
}
