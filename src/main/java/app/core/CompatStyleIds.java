/*
 * Groups integer style resource IDs for compat notification text appearances and widget styles as
 * public constants, for code that needs a style resource ID.
 */
package app.core;

public abstract class CompatStyleIds {
    public static final int TextAppearance_Compat_Notification = 2131952120;
    public static final int TextAppearance_Compat_Notification_Info = 2131952121;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131952122;
    public static final int TextAppearance_Compat_Notification_Time = 2131952123;
    public static final int TextAppearance_Compat_Notification_Title = 2131952124;
    public static final int Widget_Compat_NotificationActionContainer = 2131952490;
    public static final int Widget_Compat_NotificationActionText = 2131952491;
    /**
     * This one is assigned in the static block, so it is not a compile-time constant and is read
     * from this class at run time rather than inlined into callers.
     */
    public static final int Widget_Support_CoordinatorLayout;

    static {
        Widget_Support_CoordinatorLayout = 2131952794;
    }
}
