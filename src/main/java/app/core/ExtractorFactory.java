/*
 * Singleton extractor provider that returns a new array holding one StreamExtractor for any URI
 * and header map.
 */
package app.core;

import android.net.Uri;

import java.util.Map;

public final class ExtractorFactory implements ExtractorProvider {
    public static final ExtractorFactory INSTANCE = new ExtractorFactory();

    @Override
    public final Extractor[] createExtractors(Uri uri, Map map) {
        int i = ExtractorProviderDefaults.FLAGS;
        return new Extractor[]{new StreamExtractor()};
    }
}
