// Stand-in for DCloud's HTML5+ engine (not DCloud's code): a view of the engine's that the app can place.
package io.dcloud.common.DHInterface;

import android.view.View;

public interface IFrameView {
    View obtainMainView();
}
