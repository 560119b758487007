package net.ixsaza.informant.backend.registration;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

import net.ixsaza.informant.backend.registration.model.Purchase;
import net.ixsaza.informant.backend.registration.model.PurchaseCollection;

/**
 * Service definition for Registration (v1).
 *
 * <p>
 * The API for the registration endpoint.
 * </p>
 *
 * <p>
 * This service uses {@link RegistrationRequestInitializer} to initialize global parameters via its
 * {@link Builder}.
 * </p>
 */
public class Registration extends AbstractGoogleJsonClient {

  // Fails early when the google-api-client on the classpath is too old.
  static {
    // A failed check throws IllegalStateException while the class loads, so the first use of
    // Registration fails with ExceptionInInitializerError. A major version other than 1 is
    // rejected as well, whatever the minor version.
    Preconditions.checkState(
        GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.25.0 of the registration library.", GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://registration-backend.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "registration/v1/";

  /**
   * The default encoded batch path of the service.
   */
  public static final String DEFAULT_BATCH_PATH = "batch";

  /**
   * The default encoded base URL of the service.
   */
  public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;

  /**
   * Constructor.
   *
   * <p>
   * Use {@link Builder} if you need to specify any of the optional parameters.
   * </p>
   *
   * @param transport HTTP transport
   * @param jsonFactory JSON factory
   * @param httpRequestInitializer HTTP request initializer
   */
  public Registration(HttpTransport transport, JsonFactory jsonFactory,
      HttpRequestInitializer httpRequestInitializer) {
    // Going through Builder means the default root URL, service path and batch path apply here
    // too.
    this(new Builder(transport, jsonFactory, httpRequestInitializer));
  }

  /**
   * @param builder builder
   */
  Registration(Builder builder) {
    super(builder);
  }

  /**
   * The base call is where the request initializer set on the Builder runs, adding key, userIp or
   * anything added by initializeRegistrationRequest. A request that never passes through here goes
   * out without those.
   */
  @Override
  protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
    super.initialize(httpClientRequest);
  }

  /**
   * Create an instance of {@link AddPurchase} request.
   *
   * @param email The email parameter
   * @param sku The sku parameter
   * @param security The security parameter
   *
   * This request holds the parameters needed by the registration server.  After setting any
   * optional parameters, call the {@link AddPurchase#execute()} method to invoke the remote
   * operation.
   *
   * @return the request
   */
  public AddPurchase addPurchase(String email, String sku, String security) throws IOException {
    // Construct, then initialize, in that order. The initializer may read or overwrite the fields
    // the constructor just set.
    AddPurchase result = new AddPurchase(email, sku, security);
    initialize(result);
    return result;
  }

  public class AddPurchase extends RegistrationRequest<Purchase> {

    private static final String REST_PATH = "addPurchase/{email}/{sku}/{security}";

    /**
     * Create an instance of {@link AddPurchase} request.
     *
     * @param email The email parameter
     * @param sku The sku parameter
     * @param security The security parameter
     * This request holds the parameters needed by the registration server.  After setting any
     * optional parameters, call the {@link AddPurchase#execute()} method to invoke the remote
     * operation. <p> {@link Registration#initialize(AbstractGoogleClientRequest)} must be called
     * to initialize this instance immediately after invoking the constructor. </p>
     */
    protected AddPurchase(String email, String sku, String security) {
      // The content is null, so the POST has no body and all three values travel only in the path.
      // The response is parsed into a Purchase.
      super(Registration.this, "POST", REST_PATH, null, Purchase.class);
      // Null is rejected only here, with NullPointerException. The setters below assign without
      // checking.
      this.email = Preconditions.checkNotNull(email, "Required parameter email must be specified.");
      this.sku = Preconditions.checkNotNull(sku, "Required parameter sku must be specified.");
      this.security = Preconditions.checkNotNull(security, "Required parameter security must be specified.");
    }

    /**
     * These overrides only narrow the return type so calls can be chained on AddPurchase.
     */
    @Override
    public AddPurchase setAlt(String alt) {
      return (AddPurchase) super.setAlt(alt);
    }

    @Override
    public AddPurchase setFields(String fields) {
      return (AddPurchase) super.setFields(fields);
    }

    @Override
    public AddPurchase setKey(String key) {
      return (AddPurchase) super.setKey(key);
    }

    @Override
    public AddPurchase setOauthToken(String oauthToken) {
      return (AddPurchase) super.setOauthToken(oauthToken);
    }

    @Override
    public AddPurchase setPrettyPrint(Boolean prettyPrint) {
      return (AddPurchase) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public AddPurchase setQuotaUser(String quotaUser) {
      return (AddPurchase) super.setQuotaUser(quotaUser);
    }

    @Override
    public AddPurchase setUserIp(String userIp) {
      return (AddPurchase) super.setUserIp(userIp);
    }

    @Key
    private String email;

    public String getEmail() {
      return email;
    }

    public AddPurchase setEmail(String email) {
      this.email = email;
      return this;
    }

    @Key
    private String sku;

    public String getSku() {
      return sku;
    }

    public AddPurchase setSku(String sku) {
      this.sku = sku;
      return this;
    }

    @Key
    private String security;

    public String getSecurity() {
      return security;
    }

    public AddPurchase setSecurity(String security) {
      this.security = security;
      return this;
    }

    /**
     * Setting "email", "sku" or "security" by name assigns the same fields as the typed setters.
     */
    @Override
    public AddPurchase set(String parameterName, Object value) {
      return (AddPurchase) super.set(parameterName, value);
    }
  }

  /**
   * Create an instance of {@link GetPurchases} request.
   *
   * @param email The email parameter
   *
   * This request holds the parameters needed by the registration server.  After setting any
   * optional parameters, call the {@link GetPurchases#execute()} method to invoke the remote
   * operation.
   *
   * @return the request
   */
  public GetPurchases getPurchases(String email) throws IOException {
    // As with addPurchase, the request must be initialized right after construction.
    GetPurchases result = new GetPurchases(email);
    initialize(result);
    return result;
  }

  public class GetPurchases extends RegistrationRequest<PurchaseCollection> {

    /**
     * The email value becomes a path segment. For example, "ann" gives DEFAULT_BASE_URL followed
     * by purchasecollection/ann.
     */
    private static final String REST_PATH = "purchasecollection/{email}";

    /**
     * Create an instance of {@link GetPurchases} request.
     *
     * @param email The email parameter
     * This request holds the parameters needed by the registration server.  After setting any
     * optional parameters, call the {@link GetPurchases#execute()} method to invoke the remote
     * operation. <p> {@link Registration#initialize(AbstractGoogleClientRequest)} must be called
     * to initialize this instance immediately after invoking the constructor. </p>
     */
    protected GetPurchases(String email) {
      // This GET has no body. Its response is parsed into a PurchaseCollection whose items may be
      // null.
      super(Registration.this, "GET", REST_PATH, null, PurchaseCollection.class);
      this.email = Preconditions.checkNotNull(email, "Required parameter email must be specified.");
    }

    /**
     * The base class permits HEAD only on GET requests, so only GetPurchases makes these public.
     */
    @Override
    public HttpResponse executeUsingHead() throws IOException {
      return super.executeUsingHead();
    }

    @Override
    public HttpRequest buildHttpRequestUsingHead() throws IOException {
      return super.buildHttpRequestUsingHead();
    }

    @Override
    public GetPurchases setAlt(String alt) {
      return (GetPurchases) super.setAlt(alt);
    }

    @Override
    public GetPurchases setFields(String fields) {
      return (GetPurchases) super.setFields(fields);
    }

    @Override
    public GetPurchases setKey(String key) {
      return (GetPurchases) super.setKey(key);
    }

    @Override
    public GetPurchases setOauthToken(String oauthToken) {
      return (GetPurchases) super.setOauthToken(oauthToken);
    }

    @Override
    public GetPurchases setPrettyPrint(Boolean prettyPrint) {
      return (GetPurchases) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public GetPurchases setQuotaUser(String quotaUser) {
      return (GetPurchases) super.setQuotaUser(quotaUser);
    }

    @Override
    public GetPurchases setUserIp(String userIp) {
      return (GetPurchases) super.setUserIp(userIp);
    }

    @Key
    private String email;

    public String getEmail() {
      return email;
    }

    public GetPurchases setEmail(String email) {
      this.email = email;
      return this;
    }

    @Override
    public GetPurchases set(String parameterName, Object value) {
      return (GetPurchases) super.set(parameterName, value);
    }
  }

  /**
   * Builder for {@link Registration}.
   */
  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer
     */
    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // The final false means responses are parsed as is, not unwrapped from a "data" envelope.
      // Changing it changes how Purchase and PurchaseCollection are read.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
      // The superclass constructor takes no batch path, so it is set afterwards.
      setBatchPath(DEFAULT_BATCH_PATH);
    }

    /** Builds a new instance of {@link Registration}. */
    @Override
    public Registration build() {
      return new Registration(this);
    }

    /**
     * These overrides only narrow the return type so Builder calls can be chained.
     */
    @Override
    public Builder setRootUrl(String rootUrl) {
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setServicePath(String servicePath) {
      return (Builder) super.setServicePath(servicePath);
    }

    @Override
    public Builder setBatchPath(String batchPath) {
      return (Builder) super.setBatchPath(batchPath);
    }

    @Override
    public Builder setHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
      return (Builder) super.setHttpRequestInitializer(httpRequestInitializer);
    }

    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

    @Override
    public Builder setSuppressPatternChecks(boolean suppressPatternChecks) {
      return (Builder) super.setSuppressPatternChecks(suppressPatternChecks);
    }

    @Override
    public Builder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
      return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
    }

    @Override
    public Builder setSuppressAllChecks(boolean suppressAllChecks) {
      return (Builder) super.setSuppressAllChecks(suppressAllChecks);
    }

    /**
     * Set the {@link RegistrationRequestInitializer}.
     */
    public Builder setRegistrationRequestInitializer(
        RegistrationRequestInitializer registrationRequestInitializer) {
      // This typed setter makes sure the initializer has the initializeRegistrationRequest hook.
      // The general setter below accepts any initializer.
      return (Builder) super.setGoogleClientRequestInitializer(registrationRequestInitializer);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }
}
