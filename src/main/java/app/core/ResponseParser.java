/*
 * Asks a result module to provide a Factory for a response, then passes the result through
 * Requires.nonNull before casting and returning it.
 */
package app.core;

public abstract class ResponseParser implements ModuleFactory {

  public static Factory parseResponse(
      ResultModule resultModule,
      ResponseData response) {
    Factory result =
        (Factory) Requires.nonNull(resultModule.provide(response));

    return result;
  }
}
