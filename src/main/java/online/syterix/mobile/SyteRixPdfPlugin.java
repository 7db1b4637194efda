/*
 * Registers a Capacitor plugin under the name SyteRixPdf that declares no methods of its own.
 */
package online.syterix.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SyteRixPdf")
public class SyteRixPdfPlugin extends Plugin {
}
