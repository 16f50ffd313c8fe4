package cn.tellevel.qysdk.widgets.niftynotification;

/**
 * 通知条进出场效果。
 */
public enum Effects {
    /**
     * Slides down from above the parent's top edge, and back up when it leaves.
     */
    slideIn
}
