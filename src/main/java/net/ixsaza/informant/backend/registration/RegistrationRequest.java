package net.ixsaza.informant.backend.registration;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.util.Key;

/**
 * Registration request: the common query parameters of every call of the registration API.
 *
 * @param <T> type of the response
 */
@SuppressWarnings("javadoc")
public abstract class RegistrationRequest<T> extends AbstractGoogleJsonClientRequest<T> {

  public RegistrationRequest(Registration client, String method, String uriTemplate, Object content,
      Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  /** Data format for the response. */
  @Key
  private String alt;

  public RegistrationRequest<T> setAlt(String alt) {
    this.alt = alt;
    return this;
  }

  /** Selector specifying which fields to include in a partial response. */
  @Key
  private String fields;

  public RegistrationRequest<T> setFields(String fields) {
    this.fields = fields;
    return this;
  }

  /** API key of the calling project. */
  @Key
  private String key;

  public RegistrationRequest<T> setKey(String key) {
    this.key = key;
    return this;
  }

  /** OAuth 2.0 token for the current user. */
  @Key("oauth_token")
  private String oauthToken;

  public RegistrationRequest<T> setOauthToken(String oauthToken) {
    this.oauthToken = oauthToken;
    return this;
  }

  /** Returns response with indentations and line breaks. */
  @Key
  private Boolean prettyPrint;

  public RegistrationRequest<T> setPrettyPrint(Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  /** Quota key of the calling user. */
  @Key
  private String quotaUser;

  public RegistrationRequest<T> setQuotaUser(String quotaUser) {
    this.quotaUser = quotaUser;
    return this;
  }

  /** IP address of the end user the call is made for. */
  @Key
  private String userIp;

  public RegistrationRequest<T> setUserIp(String userIp) {
    this.userIp = userIp;
    return this;
  }

  @Override
  public final Registration getAbstractGoogleClient() {
    return (Registration) super.getAbstractGoogleClient();
  }

  @Override
  public RegistrationRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    return (RegistrationRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public RegistrationRequest<T> set(String parameterName, Object value) {
    return (RegistrationRequest<T>) super.set(parameterName, value);
  }
}
