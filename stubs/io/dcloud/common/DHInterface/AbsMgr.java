// Stand-in for DCloud's HTML5+ engine (not DCloud's code): the manager handed to a feature's init.
package io.dcloud.common.DHInterface;

public abstract class AbsMgr {
}
