package app.core;

/**
 * One entry of the publisher's promo list: the promoted app's package ("none" for no promo), the
 * dialog's title and message, an optional web banner (url, with its size in dp, 0 for the
 * default), whether the dialog offers Cancel, and the share of ads given to the other network.
 */
public class PromoItem {
    private final String packageName;
    private final String title;
    private final String message;
    private final String url;
    private final int width;
    private final int height;
    private final boolean dismissible;
    private final int facebookAllocation;

    public PromoItem(String packageName, String title, String message, String url, int width, int height,
                     boolean dismissible, int facebookAllocation) {
        this.packageName = packageName;
        this.title = title;
        this.message = message;
        this.url = url;
        this.width = width;
        this.height = height;
        this.dismissible = dismissible;
        this.facebookAllocation = facebookAllocation;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isDismissible() {
        return dismissible;
    }

    public int getFacebookAllocation() {
        return facebookAllocation;
    }
}
