package net.ixsaza.informant.backend.registration;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer;

import java.io.IOException;

/**
 * Registration request initializer for setting properties like key and userIp.
 *
 * <p>
 * To initialize global properties like the API key for all requests, use this class to initialize
 * the services requests as required.
 * </p>
 *
 * <p>
 * For example:
 * </p>
 *
 * <pre>
   public static Registration getService() {
     Registration.Builder builder = new Registration.Builder(
         HTTP_TRANSPORT, JSON_FACTORY, CREDENTIAL);
     builder.setRegistrationRequestInitializer(new RegistrationRequestInitializer(API_KEY) {
       protected void initializeRegistrationRequest(RegistrationRequest<?> request) {
         RegistrationRequest registrationRequest = (RegistrationRequest) request;
         // set custom fields ...
       }
     });
     return builder.build();
   }
</pre>
 */
public class RegistrationRequestInitializer extends CommonGoogleJsonClientRequestInitializer {

  /**
   * With no key or userIp, only the initializeRegistrationRequest hook adds anything.
   */
  public RegistrationRequestInitializer() {
  }

  public RegistrationRequestInitializer(String key) {
    super(key);
  }

  public RegistrationRequestInitializer(String key, String userIp) {
    super(key, userIp);
  }

  /**
   * This is final so a subclass cannot skip either step. Key and userIp are applied first, so the
   * hook sees them and may override them.
   */
  @Override
  public final void initializeJsonRequest(AbstractGoogleJsonClientRequest<?> request)
      throws IOException {
    super.initializeJsonRequest(request);
    // Requests built by Registration extend RegistrationRequest, so this cast holds for that
    // client. Other requests would throw ClassCastException.
    initializeRegistrationRequest((RegistrationRequest<?>) request);
  }

  /**
   * Initializes registration request.
   *
   * <p>
   * Default implementation does nothing. Called from
   * {@link #initializeJsonRequest(AbstractGoogleJsonClientRequest)}.
   * </p>
   */
  protected void initializeRegistrationRequest(RegistrationRequest<?> request) throws IOException {
  }
}
