// Stand-in for DCloud's HTML5+ engine (not DCloud's code): the activity events handed to the engine.
package io.dcloud.common.DHInterface;

public interface ISysEventListener {
    enum SysEventType {
        onCreateOptionMenu, onKeyDown, onKeyUp, onKeyLongPress, onActivityResult
    }
}
