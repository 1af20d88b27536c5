// Evaluated by OSInfo.addDock on the bundled Java 8 runtime of a Mac: sets the Dock icon.
// The Dock name comes from -Xdock:name, which JsmoothLauncher passes.
var Application = Java.type("com.apple.eawt.Application");
var Toolkit = Java.type("java.awt.Toolkit");
var OSInfo = Java.type("com.bravanex.client.OSInfo");
Application.getApplication().setDockIconImage(Toolkit.getDefaultToolkit().getImage(OSInfo.class.getResource("/images/icon.png")));
