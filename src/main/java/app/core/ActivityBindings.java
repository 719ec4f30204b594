package app.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's repository: the publisher's promo list, a JSON array of objects with the
 * fields of PromoItem, read from url. Any failure gives an empty list. Call it off the main thread.
 */
public class ActivityBindings {
    public String url = "https://app.example/promo.json";

    public List<PromoItem> loadPromoItems() {
        List<PromoItem> items = new ArrayList<>();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            JSONArray array = new JSONArray(body.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                items.add(new PromoItem(o.optString("packageName", "none"), o.optString("title"),
                        o.optString("message"), o.optString("url"), o.optInt("width"), o.optInt("height"),
                        o.optBoolean("dismissible"), o.optInt("facebookAllocation")));
            }
        } catch (Exception e) {
            items.clear();
        }
        return items;
    }
}
