/*
 * Creates a cryptographic object for an algorithm by trying JCA providers in a fixed preference
 * order and returning the first instance the factory builds. A failing provider just moves the
 * loop to the next one. If every provider fails, a single GeneralSecurityException is thrown with
 * the first failure as its cause.
 */
package app.core;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.List;

public final class ProviderFallback implements ProviderPolicy {
   public final InstanceFactory factory;

   public ProviderFallback(InstanceFactory factory, PolicyToken token) {
      this.factory = factory;
   }

   @Override
   public final Object getFirstAvailable(String algorithm) throws GeneralSecurityException {
      // Order matters: the provider resolved for the first name is tried first.
      List providers = ProviderLists.resolve("GmsCore_OpenSSL", "AndroidOpenSSL", "Conscrypt");
      int count = providers.size();
      int index = 0;
      Exception firstError = null;

      while(index < count) {
         Provider provider = (Provider)providers.get(index);

         try {
            Object instance = this.factory.create(algorithm, provider);
            return instance;
         } catch (Exception e) {
            // Only the first error is kept, since it comes from the most preferred provider; with
            // an empty list the cause is null.
            if (firstError == null) {
               firstError = e;
            }

            ++index;
         }
      }

      throw new GeneralSecurityException("No good Provider found.", firstError);
   }
}
