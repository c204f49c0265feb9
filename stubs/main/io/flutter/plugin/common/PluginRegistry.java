// Stand-in for Flutter's engine (io.flutter.*).
package io.flutter.plugin.common;

/**
 * Flutter's registry also declares other listener interfaces.
 */
public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
