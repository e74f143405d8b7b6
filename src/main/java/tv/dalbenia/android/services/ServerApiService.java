/*
 * Client for the streaming platform's REST API: it works out the HTTP and HTTPS base URLs, sets
 * device headers, cookies and a response cache on the shared SimpleHTTP client, and offers one
 * method per server call for configuration, channels, EPG, VOD, recordings, search, purchases,
 * devices and OAuth tokens. Most calls wrap their request in an ApiExecutor. Its execute() runs
 * executiveCode(), passes a non-OK result to errorDetect(), and on NotLoggedInException or
 * NotConfiguredExpcetion refreshes the token or reloads the subscription configuration, for at
 * most three attempts. Parsed results are either returned or written into AppSettingsService and
 * the DbService channel and program tables. getApiUrl() and getApiUrlSecured() resolve the base
 * URLs lazily, and updateCookie() uses mApiUrl as it stands, so a base URL must exist before the
 * cookies can target the right host.
 */
package tv.dalbenia.android.services;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.flurry.android.FlurryAgent;
import com.integralblue.httpresponsecache.HttpResponseCache;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.http.SimpleHTTP;
import eu.inmite.android.fw.http.SimpleHTTP.HttpResult;
import eu.inmite.android.fw.http.compat.CookieManager;
import eu.inmite.android.fw.http.compat.CookieStoreImpl;
import eu.inmite.android.fw.http.compat.HttpCookie;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.IO;
import eu.inmite.android.utils.UIUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.ConnectionFailedException;
import tv.dalbenia.android.api.exception.FatalException;
import tv.dalbenia.android.api.exception.ForbiddenAccessException;
import tv.dalbenia.android.api.exception.NotConfiguredExpcetion;
import tv.dalbenia.android.api.exception.NotFoundException;
import tv.dalbenia.android.api.exception.NotLoggedInException;
import tv.dalbenia.android.api.exception.NotPurchasedException;
import tv.dalbenia.android.api.exception.NotSupportedException;
import tv.dalbenia.android.api.exception.ServerError;
import tv.dalbenia.android.api.model.AudienceEnum;
import tv.dalbenia.android.api.model.Device;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.MoviesListEntity;
import tv.dalbenia.android.api.model.MyRecordingStorageInfo;
import tv.dalbenia.android.api.model.OAuthTokenInfoResponse;
import tv.dalbenia.android.api.model.OAuthTokenResponse;
import tv.dalbenia.android.api.model.ServerErrorResponse;
import tv.dalbenia.android.api.model.StbAccount;
import tv.dalbenia.android.api.model.StreamData;
import tv.dalbenia.android.api.model.WelcomeObject;
import tv.dalbenia.android.core.Application;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.core.ParentalControl;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.model.ChannelColumns;
import tv.dalbenia.android.model.ProgramColumns;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.util.SortUtil;

/**
 * Holds per-instance base URLs, a cookie store and cached subscription data. The SimpleHTTP
 * settings changed here and in the constructor are static calls, so they change process-wide
 * SimpleHTTP state rather than state owned by this instance.
 */
public class ServerApiService {

	private final Context mContext;
	/**
	 * Plain-HTTP base URL, used for most calls and also pushed to ConfigService as the images URL.
	 * An empty value means it is not yet known, and getApiUrl() then looks it up.
	 */
	private String mApiUrl = "";
	/**
	 * HTTPS base URL, used for the subscription configuration, the parental PIN calls and
	 * purchases. An empty value makes getApiUrlSecured() resolve it.
	 */
	private String mApiUrlSecured = "";
	/**
	 * Cookie store handed to SimpleHTTP through a CookieManager in the constructor. updateCookie()
	 * adds the access_token and deviceId cookies here.
	 */
	private CookieStoreImpl mCookies;
	/**
	 * Set as a side effect of a successful getPvrs(), from the recording time fields of its list
	 * response. It stays null until then.
	 */
	private MyRecordingStorageInfo mMyRecordingsStorageInfo;
	
	/**
	 * Access token last copied from AppSettingsService by updateCookie(). It is null when no token
	 * is stored.
	 */
	private String mCookie;
	/**
	 * Sent as the imageSize parameter. It is chosen once in the constructor from screen density
	 * and size and holds SMALL, MEDIUM or LARGE.
	 */
	private String mImageSize = "";
	
	/**
	 * STB accounts of the current identity. loadSubsribedConfigurationAndChannels() replaces this
	 * list with a new one that keeps only assigned boxes. It is empty until that call parses a
	 * fresh response.
	 */
	private List<StbAccount> mSTBs = new LinkedList<StbAccount>(); 
	
	static {
		// Runs once when the class loads. Redirects are followed, and a cached response may be
		// returned when the connection fails. For that reason several loaders below check
		// isFromCache() and skip parsing stale data.
		SimpleHTTP.setFollowRedirects(true);
		SimpleHTTP.setAutoUseCachedDataIfConnectionFail(true);
	}

	/**
	 * Result of purchaseEntity(). expirationTime and remainingCredit are read from the
	 * purchase-entity.json body by Jackson; responseCode is copied in afterwards from the HTTP
	 * status.
	 */
	public static class PurchasedEntityInfo {
		public long expirationTime;
		public String remainingCredit;
		public int responseCode;
		
		/**
		 * True only for HTTP 200. purchaseEntity() builds an instance holding just the status code
		 * when the server answers with another status.
		 */
		public boolean isOK() {
			return this.responseCode == HttpURLConnection.HTTP_OK;
		}
	}
	
	/**
	 * One entry of the entities array in entity-chapters.json, which Jackson fills by field name.
	 */
	public static class EntityChapter {
		public String title;
		public String media;
		public int seconds;
	}

	/**
	 * Sets the base URLs, installs the cookie handler and default headers, picks the image size
	 * and installs the disk cache. Cookies themselves are added only later, by updateCookie().
	 */
	public ServerApiService(Context context) {
		mContext = context;

		// Starts from the configured API URL. A stored HTTP URL in AppSettingsService replaces it
		// just below.
		mApiUrl = SL.get(mContext, ConfigService.class).getAPIUrl();
		AppSettingsService s = SL.get(mContext, AppSettingsService.class);
		
		if (s.getApiHttpsUrl() != "") { 
			mApiUrlSecured =  s.getApiHttpsUrl();
		}
		// A stored HTTP URL wins over the configured one and also becomes the images URL, so
		// images are loaded from the same base as the API.
		if (s.getApiHttpUrl() != "") {
			mApiUrl = s.getApiHttpUrl();
			SL.get(mContext, ConfigService.class).setImagesUrl(s.getApiHttpUrl());
		}
		
		DebugLog.d("ServerApiService init: X-DalbeniaTv-Device-Name = "+ Build.MODEL);
		DebugLog.d("ServerApiService init: access_token set = "+ (SL.get(context, AppSettingsService.class).getAccessToken() != null));

		
		// Each instance makes a new cookie store. Installing it replaces whatever cookie handler
		// SimpleHTTP held before.
		mCookies = new CookieStoreImpl();
		SimpleHTTP.setCookieHandler(new CookieManager(mCookies, null));

		// These default headers carry the app version, device model, screen density and screen
		// size with the requests SimpleHTTP makes.
		SimpleHTTP.setDefaultHttpHeader("X-DalbeniaTv-App-Version", "Android#" + Application.getAppVersionName());
		SimpleHTTP.setDefaultHttpHeader("X-DalbeniaTv-Device-Name", Build.MODEL);

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		SimpleHTTP.setDefaultHttpHeader("X-DalbeniaTv-Device-density", "" + dm.densityDpi);
		SimpleHTTP.setDefaultHttpHeader("X-DalbeniaTv-Device-size", UIUtils.getScreenSizeAsString(mContext));

		// The density bucket picks the image size. For example, a 240 dpi screen falls to the
		// default branch and gets MEDIUM, while a 320 dpi (XHIGH) screen gets LARGE.
		switch (dm.densityDpi) {
			case DisplayMetrics.DENSITY_MEDIUM:
			case DisplayMetrics.DENSITY_LOW:
				mImageSize = "SMALL";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
			case DisplayMetrics.DENSITY_XXHIGH:
				mImageSize = "LARGE";
				break;
			default:
				mImageSize = "MEDIUM";
				break;
		}

		@SuppressLint("InlinedApi")
		int screenLayout = (mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		// Extra-large screens get LARGE images whatever their density, which overrides the switch
		// above.
		if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			mImageSize = "LARGE";
		}
		
		DebugLog.d("ServerApiService init: X-DalbeniaTv-Device-Name = "+ Build.MODEL);
		DebugLog.d("ServerApiService init: access_token set = "+ (SL.get(mContext, AppSettingsService.class).getAccessToken() != null));
	

		// 16 * 1024 * 1024 = 16777216 bytes of response cache under the app cache directory. If
		// installing it fails, the failure is only logged, and requests run without a disk cache.
		File file = new File(mContext.getCacheDir(), "httpCache");
		try {
			HttpResponseCache.install(file, 16 * 1024 * 1024);
		} catch (Exception e) {
			// this is not critical error so we are not propagating it
			DebugLog.wtf("HTTPCache init failed", e);
		}
	}

	/**
	 * Copies the stored access token into an access_token cookie and the device ID into a deviceId
	 * cookie. Both are scoped to the host of mApiUrl with path "/". The token cookie is skipped
	 * when no token is stored; the deviceId cookie is added on every call. refreshAccessToken()
	 * and the configuration retry in ApiExecutor call this so the cookies follow the latest token.
	 */
	public void updateCookie() {
		AppSettingsService s = SL.get(mContext, AppSettingsService.class);
		mCookie = s.getAccessToken();
		
		if (mCookie != null) {
			// The domain comes from mApiUrl as it is now. If the base URL changes later, another
			// updateCookie() call is needed to cover the new host.
			URI domain = URI.create(mApiUrl);
			
			HttpCookie cookieObj = new HttpCookie("access_token", mCookie);
			
			// 60 * 60 * 24 - 1 = 86399 seconds, one second short of a day.
			cookieObj.setMaxAge(60 * 60 * 24 - 1);
			cookieObj.setPath("/");
			cookieObj.setDomain(domain.getHost());
			// The cookie is not marked secure, so by cookie rules it is also sent to the
			// plain-HTTP base URL, which is where most calls go.
			cookieObj.setSecure(false);
			cookieObj.setVersion(0);
			
			mCookies.add(domain, cookieObj);
			
			DebugLog.d("ServerApiService init cookie access_token, domain: "+ domain.getHost());
		}
		
		String androidID = Application.getDeviceID(mContext);
		URI domain = URI.create(mApiUrl);
		
		HttpCookie cookieObj = new HttpCookie("deviceId", androidID);
		
		cookieObj.setMaxAge(60 * 60 * 24 - 1);
		cookieObj.setPath("/");
		cookieObj.setDomain(domain.getHost());
		cookieObj.setSecure(false);
		cookieObj.setVersion(0);
		
		mCookies.add(domain, cookieObj);
		
		DebugLog.d("ServerApiService init cookie deviceId="+ androidID);
	}
	
	/**
	 * Returns the single static mapper that every instance and outside caller shares, so any
	 * configuration change on it affects all parsing here.
	 */
	public static ObjectMapper getJSONMapper() {
		return mapper;
	}
	
	public static ObjectMapper mapper = new ObjectMapper();

	/**
	 * Takes both base URLs from resource strings looked up by name instead of asking the platform
	 * service. config_dalbenia_images_url becomes the HTTP API and images URL,
	 * config_dalbenia_api_url becomes the HTTPS URL, and both are persisted in AppSettingsService.
	 * getIdentifier returns 0 for a missing resource and getString would then throw, which is why
	 * getApiUrl() calls this only when both IDs are non-zero.
	 */
	public void loadStaticPlatformUrl() {
		int config_vod_api_url = mContext.getResources().getIdentifier("config_dalbenia_api_url", "string", R.class.getPackage().getName());
		int config_images_url = mContext.getResources().getIdentifier("config_dalbenia_images_url", "string", R.class.getPackage().getName());

		AppSettingsService s = SL.get(mContext, AppSettingsService.class);
		s.setApiHttpUrl(mContext.getResources().getString(config_images_url));
		mApiUrl =s.getApiHttpUrl(); 

		SL.get(mContext, ConfigService.class).setImagesUrl(mApiUrl);
		s.setApiHttpsUrl(mContext.getResources().getString(config_vod_api_url));
		mApiUrlSecured =s.getApiHttpsUrl();
	}


	/**
	 * Synchronized on this instance and delegates to refreshAccessToken(). The whole refresh runs
	 * under the lock, so a second thread entering here waits, then finds tokenAlreadyRefreshing
	 * cleared and refreshes again rather than returning early.
	 */
	private synchronized void reLogin() throws ApiException {
		refreshAccessToken();
	}

	/**
	 * Loads the welcome screen content.
	 * @throws ApiException
	 *  needs: AppSettingsService: Tariff
	 */
	public List<WelcomeObject> getWelComeScreen() throws ApiException {
		// The executor's resultObject becomes the return value. It stays null when the status is
		// not OK and errorDetect() returns without throwing, for example on a 480 status.
		ApiExecutor<List<WelcomeObject>> e;
		e = new ApiExecutor<List<WelcomeObject>>() {	
			HttpResult executiveCode() throws ApiException {
				Builder uri = Uri.parse(getApiUrl() + "/sws/subscription/welcome-screen.json").buildUpon();
				AppSettingsService s = SL.get(mContext, AppSettingsService.class);
				// A missing tariff throws NotConfiguredExpcetion. execute() answers it by
				// reloading the subscription configuration and retrying this request.
				if (s.getTariff() == null || s.getTariff().isEmpty()) {
					throw new NotConfiguredExpcetion();
				}
				// With the parental lock on, the stored listing audience is sent and omitted when
				// null. When unlocked, OVER_18 is sent instead. The same audience choice recurs in
				// the listing calls below.
				if (s.isParentalLockLocked()) {
					addParameterIfNotNull(uri, "audience", s.getParentalListingAudience());
				} else {
					uri.appendQueryParameter("audience", AudienceEnum.OVER_18.toString());
				}
				uri.appendQueryParameter("imageSize", mImageSize);
				addParameterIfNotNull(uri, "isp", s.getISP());
				addParameterIfNotNull(uri, "language", Locale.getDefault().getISO3Language());
				addParameterIfNotNull(uri, "tariff", s.getTariff());
				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.loadWelComeScreen() - result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
						// A JSON null body deserializes to a null list, which is replaced with an
						// empty list so a successful call returns a non-null value.
						resultObject = mapper.readValue(result.getInputStream(), new TypeReference<List<WelcomeObject>>() {});
						result.close();
						if (resultObject == null)
							resultObject = new LinkedList<WelcomeObject>();

					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getWelComeScreen() failed", e);
						throw new ServerError("ServerApi.getWelComeScreen() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getWelComeScreen() failed", e);
						throw new ConnectionFailedException("ServerApi.getWelComeScreen() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}
		};
		return e.execute();
	}
	/**
	 * adds parameter if parameterValue is not null
	 * @param uri
	 * @param parameterName
	 * @param parameterValue
	 */
	private void addParameterIfNotNull(Builder uri, String parameterName, String parameterValue) {
		// Null values are skipped, so no parameter appears at all; an empty string is still
		// appended as name=.
		if (parameterValue != null) {
			uri.appendQueryParameter(parameterName, parameterValue);
		}
	}

	/**
	 * Reads configuration.json for the stored ISP and writes messaging, parental PIN length, EPG
	 * history, people-meter, secure media URL, recording flag and content providers into
	 * AppSettingsService. A response served from the HTTP cache is not parsed, so the stored
	 * settings keep their previous values.
	 */
	public void loadConfiguration() throws ApiException {
		new ApiExecutor<Void>() {
			HttpResult executiveCode() throws ApiException {
				AppSettingsService s = SL.get(mContext, AppSettingsService.class);
				// The ISP is joined by string concatenation, so its value is sent as stored,
				// without URL encoding.
				HttpResult result = SimpleHTTP.openUrl(getApiUrl() + "/sws/server/settings/configuration.json?isp=" + s.getISP());
				DebugLog.d("ServerAPI.loadConfiguration() - configuration.json result code " + result.getResponseCode());
				if (result.isOK()) {
					if (!result.isFromCache()) {
						try {
							JsonNode json = mapper.readTree(result.getInputStream());
							result.close();

							// findValue searches the whole tree, so these keys may sit at any
							// depth. Here they are read as required, while epgHistoryDays is the
							// only key checked for absence.
							String messagingAmqpUrl = json.findValue("messagingAmqpUrl").asText();
							String remoteControlAppInMessagingExchangeName = json.findValue("remoteControlAppInMessagingExchangeName").asText();
							String remoteControlAppOutMessagingExchangeName = json.findValue("remoteControlAppOutMessagingExchangeName").asText();
							String pinLength = json.findValue("parentalPinLength").asText();
							
							// Optional key. When it is absent, the stored EPG history length is
							// left unchanged.
							if (json.findValue("epgHistoryDays") != null) {
								s.setEpgHistoryDays(json.findValue("epgHistoryDays").asInt());
							}
							
							boolean peoplemeterEnabled = json.findValue("peoplemeterEnabled").asBoolean(false);
							// The default 120000 applies when the value can't be read as an int,
							// not when the key is missing.
							int peoplemeterWatchingMinimumDuration = json.findValue("peoplemeterWatchingMinimumDuration").asInt(120000);
							
							String loadMscUrl = json.findValue("securemediaRegistrationServiceUrl").asText(); 
							
							boolean customizationFeatureNpvr = json.findValue("customizationFeatureNpvr").asBoolean(false);

							s.setMessagingAmqpUrl(messagingAmqpUrl);
							s.setMessagingAmqpExchangeNames(remoteControlAppInMessagingExchangeName, remoteControlAppOutMessagingExchangeName);
							s.setAllowRecording(customizationFeatureNpvr);
							// Parses the text form of the pin length, so "4" stores 4. Text that
							// is not a number makes Integer.parseInt throw NumberFormatException,
							// which none of the catch blocks below handle.
							s.setParentalPinLength(Integer.parseInt(pinLength));

							s.setPeoplemeterEnabled(peoplemeterEnabled);
							s.setPeoplemeterWatchingMinimumDuration(peoplemeterWatchingMinimumDuration);
							
							s.setSecureMediaURL(loadMscUrl);
							
							// The contentProviders array becomes a code-to-name map. A repeated
							// code keeps the name of its last entry.
							Iterator<JsonNode> contentProvidersJson = json.findValue("contentProviders").elements();
							Map<String, String> contentProviders = new HashMap<String, String>();
							while (contentProvidersJson.hasNext()) {
								JsonNode cp = contentProvidersJson.next();
								contentProviders.put(cp.findValue("code").asText(), cp.findValue("name").asText());
							}
							s.setContentProviders(contentProviders);
						} catch (JsonProcessingException e) {
							DebugLog.wtf("ServerApi.loadConfiguration() failed", e);
							throw new ServerError("ServerApi.loadConfiguration() failed", e);
						} catch (IOException e) {
							DebugLog.e("ServerApi.loadConfiguration() failed", e);
							throw new ConnectionFailedException("ServerApi.loadConfiguration() failed", e);
						} finally {
							IO.close(result);
						}
					}
				}
				return result;
			}
		}.execute();
	}
	
	/**
	 * Asks the platform service URL from resources, with the platform_id resource, for its server
	 * list and reads the entries whose server_type is AS. A uri with protocol http sets the HTTP
	 * API and images URL; any other protocol sets the HTTPS URL, so with several entries the last
	 * of each kind wins. Parse and IO errors are only logged, which leaves the URLs unchanged, and
	 * a cached response is ignored.
	 */
	public void loadPlatformUrl() throws ApiException{
		new ApiExecutor<Void>() {
			HttpResult executiveCode() throws ApiException {
				ObjectMapper mapper = new ObjectMapper();
				// The request URL comes from resources rather than getApiUrl(), so getApiUrl() can
				// call this method while its own URL is still empty without recursing.
				Builder uri = Uri.parse(mContext.getResources().getString(R.string.dalbenia_service_url)).buildUpon();
				uri.appendQueryParameter("platform_id", mContext.getResources().getString(R.string.dalbenia_platform_id));
				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.loadplatformUrl() result code " + result.getResponseCode());
				if (result.isOK()) {
					if (!result.isFromCache()) {
						try {
							JsonNode json = mapper.readTree(result.getInputStream());
							result.close();
							Iterator<JsonNode> servers = json.elements();
							while(servers.hasNext()) {
								JsonNode i = servers.next();
								if (i.findValue("server_type").asText().equals("AS")) {
									Iterator<JsonNode> server_uris = i.findValue("server_uris").elements();
									while (server_uris.hasNext()) {
										JsonNode j = server_uris.next();
										AppSettingsService s = SL.get(mContext, AppSettingsService.class);
										if (j.findValue("protocol").asText().equals("http")) {
											s.setApiHttpUrl(j.findValue("uri").asText());
											mApiUrl =s.getApiHttpUrl();
											SL.get(mContext, ConfigService.class).setImagesUrl(mApiUrl);
										} else {
											s.setApiHttpsUrl(j.findValue("uri").asText());
											mApiUrlSecured =s.getApiHttpsUrl();
										}
									}
								}
							}
								
						} catch (JsonProcessingException e) {
							DebugLog.wtf("ServerApi.loadServerUrl() failed", e);
						} catch (IOException e) {
							DebugLog.e("ServerApi.loadServerUrl() failed", e);
						} finally {
							IO.close(result);
						}
					}
				}
				return result;
			}

		}.execute();
	}

	/** 
	 * Loads the subscription configuration and stores it into AppSettingsService -
	 * ParentalPinHash, ParentalListingAudience, ParentalPlaybackAudience, Subscription, Tariff, Currency, 
	 * AltCurrency, TvOrdered, Offers, SecureMediaId, SecureMediaPassword, Locality, ISP, Username
	 * @param skipChannelsLoad true skips load of Channels 
	 * @throws ApiException
	 */
	public void loadSubsribedConfigurationAndChannels(final boolean skipChannelsLoad) throws ApiException {
		// Inside one executiveCode(), it fetches subscription-configuration.json over HTTPS and
		// stores its values. Then, unless skipped, it fetches channels.json using the ISP,
		// locality, offers and tariff it has just read, and rebuilds the channel table. Only a
		// fresh, OK response is processed; a cached one leaves settings and channels untouched.
		new ApiExecutor<Void>() {
			HttpResult executiveCode() throws ApiException {
				Builder secureUri = Uri.parse(getApiUrlSecured()).buildUpon();
				secureUri.appendEncodedPath("sws/subscription/settings/subscription-configuration.json");
				secureUri.appendQueryParameter("deviceType", deviceType(mContext));
				HttpResult result = SimpleHTTP.openUrl(secureUri);
				DebugLog.d("ServerAPI.loadSubsribedConfigurationAndChannels() - subscription-configuration.json result code " + result.getResponseCode());
				if (result.isOK() && !result.isFromCache()) {
					try {
						JsonNode sConfigjson = mapper.readTree(result.getInputStream());
						result.close();

						// textValue() returns null for a JSON null or a non-text node, so these
						// three can be stored as null. The asText() calls below give an empty
						// string instead.
						String parentalPinHash = sConfigjson.findValue("parentalPinHash").textValue();
						String parentalListingAudience = sConfigjson.findValue("parentalListingAudience").textValue();
						String parentalPlaybackAudience = sConfigjson.findValue("parentalPlaybackAudience").textValue();
						boolean isPurchasePinSet = sConfigjson.findValue("parentalPlaybackAudience").booleanValue();

						String subscription = sConfigjson.findValue("subscription").asText();
						String locality = sConfigjson.findValue("locality").asText();
						String ispCode = sConfigjson.findValue("isp").asText();
						String tariff = sConfigjson.findValue("tariff").asText();

						String currency = sConfigjson.findValue("currency").asText();
						String altCurrency = sConfigjson.findValue("altCurrency").textValue();

						String tvodOrdered = sConfigjson.findValue("tvodOrdered").asText();

						// The offers are sorted alphabetically before storing, so the repeated
						// offer parameters built from the stored list go out in sorted order.
						List<String> offers = mapper.readValue(sConfigjson.findValue("offers").traverse(), new TypeReference<List<String>>() {});
						Collections.sort(offers, SortUtil.ALPHABETICAL_ORDER);

						String securemediaId = sConfigjson.findValue("securemediaId").asText();
						String securemediaPassword = sConfigjson.findValue("securemediaPassword").asText();

						// The analytics user ID is the username, ISP and subscription joined by
						// dashes; for example user, isp1 and sub9 give user-isp1-sub9.
						String uId = sConfigjson.findValue("username").asText() + "-" + ispCode + "-" + subscription; 
						String username = sConfigjson.findValue("username").asText();
						
						FlurryAgent.setUserId(uId);
						
						AppSettingsService s = SL.get(mContext, AppSettingsService.class);
						s.setSubscription(subscription);

						s.setTariff(tariff);
						s.setLocality(locality);

						// The flag is true when the new username differs from the stored one,
						// ignoring case. It has to be computed before setUserName overwrites the
						// old value.
						s.setUsernameStatus(!s.getUserName().equalsIgnoreCase(username));
						s.setUserName(username);

						s.setISP(ispCode);

						s.setOffers(offers);
						s.setCurrency(currency, altCurrency);
						s.setTvOrdered(tvodOrdered);
						s.setParentalPinHash(parentalPinHash);

						s.setParentalAudienceLevel(parentalListingAudience, parentalPlaybackAudience);
						s.setPurchasePinSet(isPurchasePinSet);

						s.setSecureMediaId(securemediaId, securemediaPassword);
						
						// Picks the identity whose identityId matches the top-level one and loads
						// its subscriptionStbAccounts. If no identity matches, mSTBs keeps the
						// list from the previous load.
						int identityId = sConfigjson.findValue("identityId").asInt();
						Iterator<JsonNode> identities = sConfigjson.findValue("identities").elements();
						while (identities.hasNext()) {
							JsonNode i = identities.next();
							if (i.findValue("identityId").asInt() == identityId) {
								JsonParser allSubscriptionStbAccounts = i.findValue("subscriptionStbAccounts").traverse();
								mSTBs = mapper.readValue(allSubscriptionStbAccounts, new TypeReference<List<StbAccount>>() {});
								Iterator<StbAccount> it = mSTBs.iterator();
								while (it.hasNext()) {
									StbAccount stb = it.next();
									if (!stb.stbAssigned) {
										// Removal goes through the iterator, because removing from
										// the list during a for-each loop would throw
										// ConcurrentModificationException.
										it.remove();
									}
								}
								break;
							}
						}

						// Observers of the subscribed-configuration URI are notified before the
						// channels are fetched, and also when skipChannelsLoad is true.
						mContext.getContentResolver().notifyChange(Contract.getUriConfigurationSubscribed(mContext), null);

						if (!skipChannelsLoad) {
							Builder uri = Uri.parse(getApiUrl()).buildUpon();
							uri.appendEncodedPath("sws/server/tv/channels.json");
							uri.appendQueryParameter("deviceType", deviceType(mContext));
							// An app_dpi above 240 uses the density-based mImageSize. An app_dpi
							// of 240 or lower asks for LARGE.
							int smallDpi = 240;
							int dpi = mContext.getResources().getInteger(R.integer.app_dpi);
							if (dpi > smallDpi) {
								uri.appendQueryParameter("imageSize", mImageSize);
							} else {
								uri.appendQueryParameter("imageSize", "LARGE");
							}
							uri.appendQueryParameter("isp", ispCode);
							uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
							uri.appendQueryParameter("liveTvStreamingProtocol", "HLS");
							uri.appendQueryParameter("locality", locality);
							// Uses the offers just parsed rather than the stored copy, so the
							// channel query matches this configuration.
							appendMultipleParam(uri, "offer", offers);
							uri.appendQueryParameter("tariff", tariff);
							result = SimpleHTTP.openUrl(uri);
							DebugLog.d("ServerAPI.channels - chanels.json result code " + result.getResponseCode());
							if (result.isOK()) {
								JsonNode chJson = mapper.readTree(result.getInputStream());
								result.close();

								// Truncate, store all channels and mark the subscribed ones within
								// one transaction. commit() is skipped if any step throws, and
								// endTransaction() runs in every case.
								DbService db = SL.get(mContext, DbService.class);

								try {
									db.beginTransaction();
									// storeSubscribedChannels has to follow
									// storeAllChannelsWithDetails. It writes purchased=1 and the
									// subscription fields onto rows keyed by channelKey and then
									// renumbers the table, so running it first would let the
									// second pass repeat on rows that were not yet there.
									db.truncateChannels();
									storeAllChannelsWithDetails(chJson.findValue("channels"), chJson.findValue("purchasedChannels"));
									storeSubscribedChannels(sConfigjson.findValue("subscriptionChannels"));
									mContext.getContentResolver().notifyChange(Contract.getUriChannels(mContext), null);
									db.commit();
								} finally {
									db.endTransaction();
								}
							}
						}
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.loadSubsribedConfigurationAndChannels() failed", e);
						throw new ServerError("ServerApi.loadSubsribedConfigurationAndChannels() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.loadConfig() failed", e);
						throw new ConnectionFailedException("ServerApi.loadSubsribedConfigurationAndChannels() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}
		}.execute();
	}

	/**
	 * REST povel nastavi nove nastveni.
	 * @param parentalListingAudience
	 * @param parentalPlaybackAudience
	 * @throws ApiException
	 */
	public void changeParentalAudience(final String parentalListingAudience, final String parentalPlaybackAudience) throws ApiException {

		// Sends both audience levels as query parameters over plain HTTP. It does not update
		// AppSettingsService itself; a non-OK status reaches errorDetect() through execute().
		new ApiExecutor<Void>() {
			HttpResult executiveCode() throws ApiException {
				Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/settings/set-parental-pin-control.json");
				uri.appendQueryParameter("parentalListingAudience", parentalListingAudience);
				uri.appendQueryParameter("parentalPlaybackAudience", parentalPlaybackAudience);
				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.changeParentalAudience() - set-parental-pin-control.json result code " + result.getResponseCode());
				return result;
			}
		}.execute();
	}

	/*
	 * Parental control support
	 */
	public String getParentalPinHash() throws ApiException {
		// Returns the parentalPinHash text from the HTTPS endpoint. It returns null when the
		// status is not OK and errorDetect() returns without throwing.
		return new ApiExecutor<String>() {
			HttpResult executiveCode() throws ApiException {
				HttpResult result = SimpleHTTP.openUrl(getApiUrlSecured() + "/sws/subscription/settings/parental-pin-hash.json");
				DebugLog.d("ServerAPI.getParentalPinHash() - parental-pin-hash.json result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
						// asText() turns a JSON null into an empty string, so a cleared hash comes
						// back as "" rather than null.
						resultObject = mapper.readTree(result.getInputStream()).findValue("parentalPinHash").asText();
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getParentalPinHash() failed", e);
						throw new ServerError("ServerApi.getParentalPinHash() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getParentalPinHash() failed", e);
						throw new ConnectionFailedException("ServerApi.getParentalPinHash() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}
		}.execute();
	}

	/**
	 * Changes the parental PIN on the server.
	 * @param newPIN - new PIN
	 * @param oldPIN - current PIN, not sent if null
	 * @throws ApiException
	 */
	public void changeParentalPin(final String newPIN, final String oldPIN) throws ApiException {

		// When oldPIN is null, the oldPin parameter is left out. Both PINs travel in the query
		// string of the HTTPS URL.
		new ApiExecutor<Void>() {
			HttpResult executiveCode() throws ApiException {
				Builder uri = Uri.parse(getApiUrlSecured()).buildUpon();
				uri.appendEncodedPath("sws/subscription/settings/parental-pin-change.json");
				if (oldPIN != null) {
					uri.appendQueryParameter("oldPin", oldPIN);
				}
				uri.appendQueryParameter("pin", newPIN);
				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.changeParentalPin() - parental-pin-change.json result code " + result.getResponseCode());
				return result;
			}
		}.execute();
	}

	/**
	 * Saves the watch position of an item.
	 * @param entityId
	 * @param entityType
	 * @param watchPositionInS
	 * @throws ApiException
	 */
	public void saveVideoPlaybackPosition(final int entityId, final String entityType, final double watchPositionInS) throws ApiException {

		// Reports the resume position of one item. Only the status is checked, by execute().
		new ApiExecutor<Void>() {
			HttpResult executiveCode() throws ApiException {

				// Rest API
				Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/content/add-visited.json");
				uri.appendQueryParameter("contentId", "" + entityId);
				uri.appendQueryParameter("contentDataType", "" + entityType);
				// The #.# pattern keeps at most one decimal, using the default locale's separator
				// and half-even rounding. For example, 125.46 becomes 125.5 and 90.0 becomes 90.
				DecimalFormat decimalFormat = new DecimalFormat("#.#");
				uri.appendQueryParameter("watchPosition", "" + decimalFormat.format(watchPositionInS));

				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.saveVideoPlaybackPosition() - " + entityId + "/" + entityType + "/" + decimalFormat.format(watchPositionInS) + " result code " + result.getResponseCode());
				return result;
			}
		}.execute();
	}

	/*
	 * Load Favorite channels
	 */
	public LinkedHashMap<String, List<String>> getFavoritedChannelsList() throws ApiException {
		// Returns group name mapped to channel keys. LinkedHashMap keeps the order of the fields
		// in the server response.
		ApiExecutor<LinkedHashMap<String, List<String>>> e;
		e = new ApiExecutor<LinkedHashMap<String, List<String>>>() {
			HttpResult executiveCode() throws ApiException {
				HttpResult result = SimpleHTTP.openUrl(getApiUrl() + "/sws/subscription/settings/get-user-pref.json?name=dalbenia.userChannelLists");
				DebugLog.d("ServerAPI.loadFavoritedChannelsList() - result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
						JsonNode json = mapper.readTree(result.getInputStream());
						result.close();
						resultObject = new LinkedHashMap<String, List<String>>();

						// When userChannelLists is absent, the result is an empty map rather than
						// null.
						JsonNode listNode = json.findValue("userChannelLists");
						if (listNode != null) {
							Iterator<Entry<String, JsonNode>> favsFields = listNode.fields();
							while (favsFields.hasNext()) {
								Entry<String, JsonNode> favItem = favsFields.next();
								List<String> channelsKeys = mapper.readValue(favItem.getValue().traverse(), new TypeReference<List<String>>() {});
								resultObject.put(favItem.getKey(), channelsKeys);
							}
						}
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.loadConfig() failed", e);
						throw new ServerError("ServerApi.loadConfig() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.loadConfig() failed", e);
						throw new ConnectionFailedException("ServerApi.loadConfig() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}
		};
		return e.execute();
	}

	/*
	 * Save Favorite channels
	 */
	public void saveFavoriteChannelsList(final Map<String, List<String>> favoriteChannelsGroups) throws ApiException {
		// Posts the groups as the form field value, holding {"userChannelLists": ...}.
		ApiExecutor<Void> e = new ApiExecutor<Void>() {
			HttpResult executiveCode() throws ApiException {
				String localApiUrl = getApiUrl() + "/sws/subscription/settings/set-user-pref.json?name=dalbenia.userChannelLists&share=true" ;
				try {
					final String s = mapper.writeValueAsString(favoriteChannelsGroups);
					
					DebugLog.i(s);
					
					boolean repeat;
					HttpResult result;

					do {
						repeat = false;

						// A new connection is made on every pass, because an HttpURLConnection
						// sends only one request. Redirects are turned off on it, so a 301 or 302
						// loops back and re-posts the same body to the Location header.
						HttpURLConnection r = SimpleHTTP.makeRequest(localApiUrl);
			            r.setRequestMethod("POST");
			            r.setInstanceFollowRedirects(false);

						r.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			            
			            r.setUseCaches( false );
			            r.setDoInput(true);
			            
			            DataOutputStream wr = new DataOutputStream(r.getOutputStream ());
			            // URL-encoding the JSON keeps characters such as & and = from splitting
			            // the form body.
			            wr.writeBytes("value="+URLEncoder.encode("{\"userChannelLists\":" + s + "}","UTF-8"));
						wr.flush();
						wr.close();
						
						result = SimpleHTTP.openUrl(r);
						
						if (result.getResponseCode() == 302 || result.getResponseCode() == 301) {
							repeat = true;
							localApiUrl = result.getResponseHeader("Location");
						}
					} while (repeat);
					
					// A non-OK status is not checked here; execute() runs errorDetect() on the
					// returned result.
					return result;
				} catch (JsonGenerationException e) {
					DebugLog.wtf("ServerApiService.saveFavoriteChannelsList() failed", e);
					throw new FatalException(e);
				} catch (JsonMappingException e) {
					DebugLog.wtf("ServerApiService.saveFavoriteChannelsList() failed", e);
					throw new FatalException(e);
				} catch (IOException e) {
					DebugLog.e("ServerApiService.saveFavoriteChannelsList() failed IOException:" + e.getLocalizedMessage(), e);
					throw new ServerError(e);
				}
			}
		};
		e.execute();
	}

	/*
	 * Load Purchased Movies
	 */
	public List<MovieEntity> getPurchasedMoviesAsList() throws ApiException {
		// Returns only the entity list of getPurchasedMovies().
		MoviesListEntity rv = getPurchasedMovies();
		return rv.getEntities();
	}
	
	/*
	 * Load Purchased Movies history
	 */
	public List<MovieEntity> getPurchasedMoviesHistoryAsList() throws ApiException {
		MoviesListEntity rv = getPurchasedMoviesHistory();
		return rv.getEntities();
	}

	/**
	 * Requires a stored parental listing audience. Without one, NotConfiguredExpcetion triggers
	 * the configuration reload and retry in execute().
	 */
	public MoviesListEntity getPurchasedMovies() throws ApiException {
		ApiExecutor<MoviesListEntity> e;
		e = new ApiExecutor<MoviesListEntity>() {
			HttpResult executiveCode() throws ApiException {
				Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/vod/purchased-entities.json");
				AppSettingsService s = SL.get(mContext, AppSettingsService.class);
				if (s.getParentalListingAudience() == null || s.getParentalListingAudience().isEmpty()) {
					throw new NotConfiguredExpcetion();
				}
				if (s.isParentalLockLocked()) {
					uri.appendQueryParameter("audience", s.getParentalListingAudience());
				} else {
					uri.appendQueryParameter("audience", AudienceEnum.OVER_18.toString());
				}
				uri.appendQueryParameter("entityCount", "" + 0);
				uri.appendQueryParameter("firstEntityOffset", "" + 0);
				uri.appendQueryParameter("imageSize", mImageSize);
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.getMyMovies() result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
						resultObject = mapper.readValue(result.getInputStream(), MoviesListEntity.class);
						if (resultObject == null) {
							resultObject = new MoviesListEntity();
						}
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getMyMovies() failed", e);
						throw new ServerError("ServerApi.getMyMovies() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getMyMovies() failed", e);
						throw new ConnectionFailedException("ServerApi.getMyMovies() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}
		};
		return e.execute();
	}

	/**
	 * Same request shape and audience rules as getPurchasedMovies(), sent to the history endpoint.
	 */
	public MoviesListEntity getPurchasedMoviesHistory() throws ApiException {
		ApiExecutor<MoviesListEntity> e;
		e = new ApiExecutor<MoviesListEntity>() {
			HttpResult executiveCode() throws ApiException {
				Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/vod/purchased-entities-history.json");
				AppSettingsService s = SL.get(mContext, AppSettingsService.class);
				if (s.getParentalListingAudience() == null || s.getParentalListingAudience().isEmpty()) {
					throw new NotConfiguredExpcetion();
				}
				if (s.isParentalLockLocked()) {
					uri.appendQueryParameter("audience", s.getParentalListingAudience());
				} else {
					uri.appendQueryParameter("audience", AudienceEnum.OVER_18.toString());
				}
				uri.appendQueryParameter("entityCount", "" + 0);
				uri.appendQueryParameter("firstEntityOffset", "" + 0);
				uri.appendQueryParameter("imageSize", mImageSize);
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.getMyMoviesHistory() result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
						resultObject = mapper.readValue(result.getInputStream(), MoviesListEntity.class);
						if (resultObject == null) {
							resultObject = new MoviesListEntity();
						}
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getMyMoviesHistory() failed", e);
						throw new ServerError("ServerApi.getMyMoviesHistory() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getMyMovies() failed", e);
						throw new ConnectionFailedException("ServerApi.getMyMoviesHistory() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}
		};
		return e.execute();
	}
	
	/**
	 * Rest for Parental lock of my Recording
	 * @param prvProgramId
	 * @param lockState
	 * @return true if the server accepted the change
	 * @throws ApiException
	 */
	public Boolean setPvrParentalLock(final int prvProgramId, final boolean lockState) throws ApiException {
		// On 200, the result is true. Otherwise resultObject is false, but execute() still passes
		// the non-OK result to errorDetect(), which throws for most statuses. So false is returned
		// only for a not-modified status, a 464 timeshift error or a 480 status.
		ApiExecutor<Boolean> e;
		e = new ApiExecutor<Boolean>() {
			HttpResult executiveCode() throws ApiException {
				Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/vod/pvr-lock-program.json");
				uri.appendQueryParameter("lockState", lockState ? "true" : "false");
				uri.appendQueryParameter("pvrProgramId", Integer.toString(prvProgramId));
				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.setMyRecordingParentalLock() - pvr-lock-program.json result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
						resultObject = true;
					} finally {
						IO.close(result);
					}
				} else {
					resultObject = false;
				}
				return result;
			}
		};
		return e.execute();
	}

	/**
	 * Load PVR Programs
	 * @param type - PVRs type - 0 = Reminder & 1 = Recorded
	 * @return list of MovieEntity
	 * @throws ApiException
	 */
	public List<MovieEntity> getPvrsAsList(int type) throws ApiException {
		// The int is boxed to a non-null Integer, so this overload always sends the isRecorded
		// filter. getPvrs(null) asks for both kinds.
		MoviesListEntity rv = getPvrs(type);
		return rv.getEntities();
	}

	/**
	 * 
	 * @param type - Integer - null = all my PVRs, type - 0 = Reminder & 1 = Recorded
	 * @return MoviesListEntity
	 * @throws ApiException
	 */
	public MoviesListEntity getPvrs(final Integer type) throws ApiException {
		ApiExecutor<MoviesListEntity> e;
		e = new ApiExecutor<MoviesListEntity>() {
			HttpResult executiveCode() throws ApiException {
				Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/vod/pvr-programs.json");
				uri.appendQueryParameter("entityCount", "" + 0);
				uri.appendQueryParameter("failed", "false");
				uri.appendQueryParameter("firstEntityOffset", "" + 0);
				uri.appendQueryParameter("imageSize", mImageSize);
				// null sends no isRecorded filter. 1 sends true, and any other value sends false,
				// so 0 and 2 both ask for items that are not recorded.
				if (type != null) {
					uri.appendQueryParameter("isRecorded", (type == 1 ? "true" : "false"));
				}
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
				DebugLog.d(uri.toString());
				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.getMyRecordings() result code " + result.getResponseCode());

				if (result.isOK()) {
					try {
						resultObject = mapper.readValue(result.getInputStream(), MoviesListEntity.class);
						if (resultObject == null) {
							resultObject = new MoviesListEntity();
						}

						// The storage numbers are copied from the list response, so
						// getMyRecordingsStorageInfo() can answer without another request.
						mMyRecordingsStorageInfo = new MyRecordingStorageInfo();
						mMyRecordingsStorageInfo.recordingTimeRemaining = resultObject.recordingTimeRemaining;
						mMyRecordingsStorageInfo.recordingTimeUsed = resultObject.recordingTimeUsed;

					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getMyRecordings() failed", e);
						throw new ServerError("ServerApi.getMyRecordings() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getMyRecordings() failed", e);
						throw new ConnectionFailedException("ServerApi.getMyRecordings() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}

		};
		return e.execute();
	}

	/**
	 * 
	 * @return Information about storage space for MyRecordings
	 */
	public MyRecordingStorageInfo getMyRecordingsStorageInfo() {
		// Returns the value cached by the last successful getPvrs(). It is null before that call
		// and is not refreshed by getMyRecordingsSpace().
		return mMyRecordingsStorageInfo;
	}

	/**
	 * Load Storage for MyRecordings
	 * @return Information about storage space for MyRecordings
	 * @throws ApiException
	 */
	public MyRecordingStorageInfo getMyRecordingsSpace() throws ApiException {
		// Fetches recording time usage directly. Unlike getPvrs(), it does not update
		// mMyRecordingsStorageInfo.
		ApiExecutor<MyRecordingStorageInfo> e;
		e = new ApiExecutor<MyRecordingStorageInfo>() {
			HttpResult executiveCode() throws ApiException {
				Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/vod/pvr-time-used.json");
				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.getMyRecordingsStorageInfo() result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
						resultObject = mapper.readValue(result.getInputStream(), MyRecordingStorageInfo.class);
						if (resultObject == null) {
							resultObject = new MyRecordingStorageInfo();
						}
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getMyRecordingsStorageInfo() failed", e);
						throw new ServerError("ServerApi.getMyRecordingsStorageInfo() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getMyRecordingsStorageInfo() failed", e);
						throw new ConnectionFailedException("ServerApi.getMyRecordingsStorageInfo() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}
		};
		return e.execute();
	}

	/*
	 * Load common simple list of "MovieEntity"s
	 * => MyRecentlyVisited, MyBookmarks & MyReminders
	 */
	private List<MovieEntity> getMySimpleMovies(final String path, final boolean ignoreParentalControl) throws ApiException {
		// The path may carry its own query string, as the get-user-pref callers pass name=..., and
		// it is appended as already encoded. The parsed list goes to
		// ParentalControl.filterEntities unless ignoreParentalControl is true.
		ApiExecutor<List<MovieEntity>> e;
		e = new ApiExecutor<List<MovieEntity>>() {
			HttpResult executiveCode() throws ApiException {
				Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath(path);
				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.getMySimpleMovies() result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
						resultObject = mapper.readValue(result.getInputStream(), new TypeReference<List<MovieEntity>>() {});
						if (resultObject == null) {
							resultObject = new ArrayList<MovieEntity>();
						}
						if (!ignoreParentalControl) {
							ParentalControl.filterEntities(mContext, resultObject);
						}
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getMySimpleMovies() failed", e);
						throw new ServerError("ServerApi.getMySimpleMovies() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getMySimpleMovies() failed", e);
						throw new ConnectionFailedException("ServerApi.getMySimpleMovies() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}
		};
		return e.execute();
	}

	
	/*
	 * Load Currently Playing Programs
	 */
	public Map<String, MovieEntity> getCurrentlyPlayedPrograms(final long cacheId) throws ApiException {
		// Returns a map keyed by the purchased channels in the order
		// DbService.getPurchasedChannels() gives them. A channel with a program in the epgs object
		// maps to that program; the others get a placeholder MovieEntity holding only channelKey.
		// On an OK response the map is empty, not null, when no channels are purchased or epgs
		// parses to null.
		ApiExecutor<Map<String, MovieEntity>> e;
		e = new ApiExecutor<Map<String, MovieEntity>>() {
			HttpResult executiveCode() throws ApiException {

				AppSettingsService s = SL.get(mContext, AppSettingsService.class);
				if (s.getTariff() == null || s.getTariff().isEmpty()) {
					throw new NotConfiguredExpcetion();
				}

				HttpResult result = null;
				try {
					Builder uri = Uri.parse(getApiUrl()).buildUpon();
					uri.appendEncodedPath("sws/server/tv/channels-program.json");
					// A cacheId of 0 or less sends no cache parameter.
					if (cacheId > 0) {
						uri.appendQueryParameter("cache", "" + cacheId);
					}
					uri.appendQueryParameter("imageSize", mImageSize);
					uri.appendQueryParameter("isp", s.getISP());
					uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
					appendMultipleParam(uri, "offer", s.getOffers());
					uri.appendQueryParameter("tariff", s.getTariff());

					result = SimpleHTTP.openUrl(uri);

					DebugLog.d("ServerAPI.getCurrentlyPlayedPrograms() result code " + result.getResponseCode());

					if (result.isOK()) {
						resultObject = new LinkedHashMap<String, MovieEntity>();

						JsonParser epgs = mapper.readTree(result.getInputStream()).findValue("epgs").traverse();
						Map<String, MovieEntity> resultCP = mapper.readValue(epgs, new TypeReference<Map<String, MovieEntity>>() {
						});
						if (resultCP != null) {
							Cursor c = null;

							// The keys come from the local channel table, so the map follows the
							// last stored channel load rather than the channel set in this
							// response.
							c = SL.get(mContext, DbService.class).getPurchasedChannels(null, null);
							try {
								if (c.getCount() > 0) {
									int key = c.getColumnIndex(ChannelColumns.channelKey.toString());

									while (c.moveToNext()) {
										String cKey = c.getString(key);
										// A program without an epgId counts as missing. For
										// example, an entry {channelKey: X} with no epgId also
										// gets the placeholder.
										if ((resultCP.get(cKey) == null) || (resultCP.get(cKey).epgId == null)) {
											MovieEntity e = new MovieEntity();
											e.channelKey = cKey;
											resultObject.put(cKey, e);
										} else {
											resultObject.put(cKey, resultCP.get(cKey));
										}
									}
								}

							} finally {
								// The cursor is closed even if reading a row throws.
								IO.close(c);
							}
						}
					}

				} catch (JsonProcessingException e) {
					DebugLog.wtf("ServerApi.getMySimpleMovies() failed", e);
					throw new ServerError("ServerApi.getMySimpleMovies() failed", e);
				} catch (IOException e) {
					DebugLog.e("ServerApi.getMySimpleMovies() failed", e);
					throw new ConnectionFailedException("ServerApi.getMySimpleMovies() failed", e);
				} finally {
					IO.close(result);
				}
				return result;
			}
		};
		return e.execute();
	}

	/*
	 * Load common movies list of "MovieEntity"s
	 * => MyRecentlyWatched
	 */
	public MoviesListEntity getMyRecentlyWatched(final int offset, final int count, final String type) throws ApiException {
		// Returns one page of visited content: offset goes to firstEntityOffset and count to
		// entityCount. getStream() uses offset 0 and count 200. An empty or null type sends no
		// contentDataType filter.
		ApiExecutor<MoviesListEntity> e;
		e = new ApiExecutor<MoviesListEntity>() {
			HttpResult executiveCode() throws ApiException {
				Builder uri = Uri.parse(getApiUrl() + "/sws/subscription/content/get-visited.json").buildUpon();
				AppSettingsService s = SL.get(mContext, AppSettingsService.class);
				if (s.getParentalListingAudience() == null || s.getParentalListingAudience().isEmpty()) {
					throw new NotConfiguredExpcetion();
				}
				if (s.isParentalLockLocked()) {
					uri.appendQueryParameter("audience", s.getParentalListingAudience());
				} else {
					uri.appendQueryParameter("audience", AudienceEnum.OVER_18.toString());
				}
				if (!TextUtils.isEmpty(type)) {
					uri.appendQueryParameter("contentDataType", type);
				}
				uri.appendQueryParameter("entityCount", "" + count);
				uri.appendQueryParameter("firstEntityOffset", "" + offset);
				uri.appendQueryParameter("imageSize", mImageSize);
				uri.appendQueryParameter("isp", s.getISP());
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
				appendMultipleParam(uri, "offer", s.getOffers());
				uri.appendQueryParameter("tariff", s.getTariff());
				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.getMyRecentlyWatched() result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
						resultObject = mapper.readValue(result.getInputStream(), MoviesListEntity.class);
						// Parental filtering runs on the parsed page on top of the audience
						// parameter sent above.
						ParentalControl.filterEntities(mContext, resultObject.getEntities());
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getMyRecentlyWatched() failed", e);
						throw new ServerError("ServerApi.getMyRecentlyWatched() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getMyRecentlyWatched() failed", e);
						throw new ConnectionFailedException("ServerApi.getMyRecentlyWatched() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}
		};
		return e.execute();
	}
	
	/**
	 * Remove MyRecentlyWatched from List REST
	 * 
	 * @param me : the watched item to remove
	 * */
	public void removeMyRecentlyWatched(final MovieEntity me) {
		// Deletes one visited entry. A null entity sends the request without contentId and
		// contentType. ApiException is caught and its stack trace printed, so callers see no
		// failure, and the parsed response is not returned.
		ApiExecutor<MoviesListEntity> e;
		e = new ApiExecutor<MoviesListEntity>() {
			HttpResult executiveCode() throws ApiException {
				Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/content/delete-visited.json");
				if (me != null) {
					uri.appendQueryParameter("contentId", String.valueOf(me.getId()));
					uri.appendQueryParameter("contentType", String.valueOf(me.getEntityType()));
				}

				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.removeMyRecentlyWatched() result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
						resultObject = mapper.readValue(result.getInputStream(), new TypeReference<LinkedList<Device>>() {
						});
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApiService.removeMyRecentlyWatched()", e);
						throw new ServerError("ServerApi.removeMyRecentlyWatched() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.removeMyRecentlyWatched() failed", e);
						throw new ConnectionFailedException("ServerApi.removeMyRecentlyWatched() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}
		};
		
		try {
			e.execute();
		} catch (ApiException e1) {
			e1.printStackTrace();
		}


	}
	
	/*
	 * Load common movies list of "MovieEntity"s
	 * => MyRecentlyVisited, MyBookmarks & MyReminders
	 */
	public List<MovieEntity> getMyRecentlyVisited(boolean ignoreParentalControl) throws ApiException {
		// The query string travels inside the encoded path given to getMySimpleMovies(). This is
		// the only one of the three preference readers that lets the caller skip parental
		// filtering.
		return getMySimpleMovies("sws/subscription/settings/get-user-pref.json?name=recentlyVisitedEntities", ignoreParentalControl);
	}

	/**
	 * Bookmarks are always passed through parental filtering.
	 */
	public List<MovieEntity> getMyBookmarks() throws ApiException {
		return getMySimpleMovies("sws/subscription/settings/get-user-pref.json?name=bookmarks", false);
	}

	public List<MovieEntity> getMyReminders() throws ApiException {
		return getMySimpleMovies("sws/subscription/settings/get-user-pref.json?name=reminders", false);
	}

	/**
	 * 
	 * Gets the Genre list of all entities on server in style {https://[server ]/sws/server/vod/genre-entries.json}
	 * @throws ApiException
	 */
	public SparseArray<String> getEntitiesGenres() throws ApiException {
		// Maps genre id to name in a SparseArray. A repeated id keeps the last name, and a
		// response without entities gives an empty array. Besides JSON and IO errors, any other
		// exception while reading is turned into ServerError.
		ApiExecutor<SparseArray<String>> e;
		e = new ApiExecutor<SparseArray<String>>() {
			HttpResult executiveCode() throws ApiException {
				AppSettingsService s = SL.get(mContext, AppSettingsService.class);
				
				if (s.getParentalListingAudience() == null || s.getParentalListingAudience().isEmpty()) {
					throw new NotConfiguredExpcetion();
				}
				Builder uri = Uri.parse(getApiUrl()).buildUpon();
				// Uri.Builder keeps path and query apart, so adding audience before
				// appendEncodedPath still yields .../genre-entries.json?audience=....
				if (s.isParentalLockLocked()) {
					uri.appendQueryParameter("audience", s.getParentalListingAudience());
				} else {
					uri.appendQueryParameter("audience", AudienceEnum.OVER_18.toString());
				}
				uri.appendEncodedPath("sws/server/vod/genre-entries.json");
				uri.appendQueryParameter("imageSize", mImageSize);
				uri.appendQueryParameter("isp", s.getISP());
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());

				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.getEntitiesGenres() result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
						JsonNode json = mapper.readTree(result.getInputStream());
						resultObject = new SparseArray<String>();
						JsonNode entities = json.get("entities");
						if (entities != null) {
							for (int i = 0; i < entities.size(); i++) {
								JsonNode faset = entities.get(i);
								resultObject.put(faset.findValue("id").asInt(), faset.findValue("name").asText());
							}
						}
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getEntitiesGenres() failed", e);
						throw new ServerError("ServerApi.getEntitiesGenres() failed during JSON parsing", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getEntitiesGenres() IOException", e);
						throw new ConnectionFailedException("ServerApi.getEntitiesGenres() failed", e);
					} catch(Exception e) {
						DebugLog.wtf("ServerApi.getEntitiesGenres() failed", e);
						throw new ServerError("ServerApi.getEntitiesGenres() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}
		};
		return e.execute();
	}
	
	
	/**
	 * Get Style: {https}://[server]/sws/subscription/search/search.json?search=
	 * @param searchString - A string of characters to search with
	 * @param selectedFacetFields - Facet fields set after user selected some
	 * @param onlyNew - if user search only in new items
	 * @param orderByRating - if user want to order result by rating
	 * @param offset - offset of the result collection
	 * @param count - maximal count of the result collection
	 * @throws ApiException
	 */
	public MoviesListEntity getSearchResult(final String searchString, final Map<String, HashSet<String>> selectedFacetFields, final boolean onlyNew, final boolean orderByRating, final int offset, final int count) throws ApiException {
		// Requires a stored tariff. The audience, paging, device, offers and tariff are sent with
		// every search; optional filters follow.
		ApiExecutor<MoviesListEntity> e;
		e = new ApiExecutor<MoviesListEntity>() {
			HttpResult executiveCode() throws ApiException {
				Builder uri = Uri.parse(getApiUrl() + "/sws/subscription/search/search.json").buildUpon();

				AppSettingsService s = SL.get(mContext, AppSettingsService.class);
				if (s.getTariff() == null || s.getTariff().isEmpty()) {
					throw new NotConfiguredExpcetion();
				}
				if (s.isParentalLockLocked()) {
					uri.appendQueryParameter("audience", s.getParentalListingAudience());
				} else {
					uri.appendQueryParameter("audience", AudienceEnum.OVER_18.toString());
				}
				
				uri.appendQueryParameter("entityCount", count + "");
				uri.appendQueryParameter("deviceType", deviceType(mContext));
				uri.appendQueryParameter("facetAll", "true");
				uri.appendQueryParameter("firstEntityOffset", offset + "");
				uri.appendQueryParameter("imageSize", mImageSize);
				uri.appendQueryParameter("isp", s.getISP());
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
				appendMultipleParam(uri, "offer", s.getOffers());

				if (searchString != null) {
					uri.appendQueryParameter("search", searchString);
				}

				uri.appendQueryParameter("tariff", s.getTariff());
				
				if (onlyNew) {
					// The bound is the start of today in local time minus 30 days. MILLISECOND is
					// not reset, so the bound keeps the current millisecond part, for example
					// ...00:00:00.437.
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(System.currentTimeMillis()); 
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					
					long fromTimestamp = cal.getTimeInMillis()-2592000000L;  // 30 days into past: 1000 ms * 3600 * 24 * 30
					// The lower bound is sent as the text [fromTimestamp TO *]. The type filter is
					// sent twice, so both VOD and OPVR values go out under the same name.
					uri.appendQueryParameter("field.startTimestamp", "[" + fromTimestamp + " TO *]");
					uri.appendQueryParameter("field.type", MovieEntity.TYPE_VOD);
					uri.appendQueryParameter("field.type", MovieEntity.TYPE_OPVR);
				}
				
				// Sorting by rating also sends a rating range that starts at -1.
				if (orderByRating) {
					uri.appendQueryParameter("sortField", "rating");
					uri.appendQueryParameter("sortOrder", "DESC");
					uri.appendQueryParameter("field.rating", "[-1 TO *]");
				}
				
				if (selectedFacetFields != null) {
					// rating and startTimestamp are removed from the caller's own map, so they
					// disappear there as well. The two options above supply those fields instead.
					selectedFacetFields.remove("rating");
					selectedFacetFields.remove("startTimestamp");
					
					for (Entry<String, HashSet<String>> field: selectedFacetFields.entrySet()) {
						if (field.getValue() == null || field.getKey() == null || TextUtils.isEmpty(field.getKey())) {
							continue;
						}
						
						for (String value: field.getValue()) {
							if (TextUtils.isEmpty(value)) {
								continue;
							}
							
							// A key that already contains field. is sent as it is; other keys get
							// the prefix. For example, {genre: [Drama, ""]} sends
							// field.genre=Drama once and skips the empty value.
							if (field.getKey().contains("field.")) {
								uri.appendQueryParameter(field.getKey(), value);
							} else {
								uri.appendQueryParameter("field." + field.getKey(), value);
							}
						}
						
					}
				}

				
				HttpResult result = SimpleHTTP.openUrl(uri);
				
				DebugLog.d("ServerAPI.getSearchResult() result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
						resultObject = mapper.readValue(result.getInputStream(), MoviesListEntity.class);
						ParentalControl.filterEntities(mContext, resultObject.getEntities());
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getSearchResult() failed", e);
						throw new ServerError("ServerApi.getSearchResult() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getSearchResult() failed", e);
						throw new ConnectionFailedException("ServerApi.getSearchResult() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}

		};
		return e.execute();
	}

	/**
	 * Load Details for Entities
	 * @param id = entity ID
	 * @param type = i.e. vod, epg ...
	 * @throws ApiException
	 */
	public MovieEntity getEntityDetail(final int id, final String type) throws ApiException {
		// Chooses the endpoint by type, compared ignoring case. VOD and OPVR go to entity-detail
		// with currency, device type and offers; EPG goes to epg-detail; NPVR goes to
		// pvr-program-detail. An unknown type throws IllegalArgumentException, which is not an
		// ApiException and so passes straight through execute().
		DebugLog.v("ServerApiService.getEntityDetail(" + id + "," + type + ")");
		new MovieEntity();
		ApiExecutor<MovieEntity> e;
		e = new ApiExecutor<MovieEntity>() {
			HttpResult executiveCode() throws ApiException {
				AppSettingsService s = SL.get(mContext, AppSettingsService.class);
				// A stored currency is required even for EPG and NPVR requests, which don't send
				// it.
				if (s.getCurrency() == null || s.getCurrency().isEmpty()) {
					throw new NotConfiguredExpcetion();
				}
				
				Builder uri = null;

				// altCurrency is added only when non-empty; tvodOrdered is sent as stored.
				if (MovieEntity.TYPE_VOD.equalsIgnoreCase(type) || MovieEntity.TYPE_OPVR.equalsIgnoreCase(type)) {
					uri = Uri.parse(getApiUrl()).buildUpon();
					uri.appendEncodedPath("sws/server/vod/entity-detail.json");
					if (!TextUtils.isEmpty(s.getAltCurrency())) {
						uri.appendQueryParameter("altCurrency", s.getAltCurrency());
					}
					uri.appendQueryParameter("currency", s.getCurrency());
					addParameterIfNotNull(uri, "deviceType", deviceType(mContext));
					uri.appendQueryParameter("entityId", "" + id);
					uri.appendQueryParameter("imageSize", mImageSize);
					uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
					appendMultipleParam(uri, "offer", s.getOffers());
					uri.appendQueryParameter("tvodOrdered", s.getTvOrdered());
				}

				if (MovieEntity.TYPE_EPG.equalsIgnoreCase(type)) {
					uri = Uri.parse(getApiUrl()).buildUpon();
					uri.appendEncodedPath("sws/server/tv/epg-detail.json");
					uri.appendQueryParameter("epgId", "" + id);
					uri.appendQueryParameter("imageSize", mImageSize);
					uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
				}
				if (MovieEntity.TYPE_NPVR.equalsIgnoreCase(type)) {
					uri = Uri.parse(getApiUrl()).buildUpon();
					uri.appendEncodedPath("sws/subscription/vod/pvr-program-detail.json");
					uri.appendQueryParameter("imageSize", mImageSize);
					uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
					uri.appendQueryParameter("pvrProgramId", "" + id);
				}

				if (uri == null) {
					throw new IllegalArgumentException("Unknown type " + type);
				}

				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.getMySimpleMovies() result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
						resultObject = mapper.readValue(result.getInputStream(), MovieEntity.class);
						// The requested type is written onto the parsed entity, so callers get
						// back the same type they asked with.
						resultObject.setType(type);
						// Parental status is computed locally only when the server sent neither
						// audience nor parentalControl.
						if (resultObject.audience == null && resultObject.parentalControl == null) {
							resultObject.parentalControl = ParentalControl.checkEntity(mContext, resultObject);
						}
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApi.getMovieDetail() failed", e);
						throw new ServerError("ServerApi.getMovieDetail() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getMovieDetail() failed", e);
						throw new ConnectionFailedException("ServerApi.getMovieDetail() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}
		};
		return e.execute();
	}

	/**
	 * Returns MOBILE whatever context is passed.
	 */
	public static String deviceType(Context context) {
		return "MOBILE";
	}

	/**
	 * Resolves the HTTP base URL lazily: first the field, then AppSettingsService, then resource
	 * strings when both named resources exist, else the platform lookup over the network. If it is
	 * still empty, NotLoggedInException is thrown. Inside an ApiExecutor that exception leads to a
	 * token refresh and a retry.
	 */
	public String getApiUrl() throws ApiException {
		if (mApiUrl == null || mApiUrl.isEmpty()) {
			mApiUrl = SL.get(mContext, AppSettingsService.class).getApiHttpUrl();
			if (mApiUrl == null || mApiUrl.isEmpty()) {
				int config_images_url = mContext.getResources()
						.getIdentifier("config_dalbenia_images_url", "string", R.class
								.getPackage().getName());
				int config_vod_api_url =  mContext.getResources()
						.getIdentifier("config_dalbenia_api_url", "string", R.class
						.getPackage().getName());
				if (config_images_url != 0 && config_vod_api_url != 0) {
					loadStaticPlatformUrl();
				} else {
					// loadPlatformUrl() sets mApiUrl as a side effect, which is why the field is
					// checked again right after.
					loadPlatformUrl();
				}
				if (mApiUrl == null || mApiUrl.isEmpty()) {
					throw new NotLoggedInException();
				}
			}
		}
		return mApiUrl;
	}
	/**
	 * Same fallback chain as getApiUrl(), for the HTTPS URL. Both loaders can set both fields, so
	 * one lookup may also fill the other.
	 */
	public String getApiUrlSecured() throws ApiException {
		if (mApiUrlSecured == null || mApiUrlSecured.isEmpty()) {
			mApiUrlSecured = SL.get(mContext, AppSettingsService.class).getApiHttpsUrl();
			if (mApiUrlSecured == null || mApiUrlSecured.isEmpty()) {
				int config_images_url = mContext.getResources()
						.getIdentifier("config_dalbenia_images_url", "string", R.class
								.getPackage().getName());
				int config_vod_api_url =  mContext.getResources()
						.getIdentifier("config_dalbenia_api_url", "string", R.class
						.getPackage().getName());
				if (config_images_url != 0 && config_vod_api_url != 0) {
					loadStaticPlatformUrl();
				} else {
					loadPlatformUrl();
				}
				if (mApiUrlSecured == null || mApiUrlSecured.isEmpty()) {
					throw new NotLoggedInException();
				}
			}
		}
		return mApiUrlSecured;
	}
	
	/**
	 * Works out serviceType from the entity type when none is given, reads a resume position, then
	 * asks streaming/uris.json for the playable URI and returns it with the position, an
	 * end-trimmed flag and the encryption kind. It runs outside ApiExecutor, so a
	 * NotLoggedInException from getApiUrl() or errorDetect() reaches the caller without a refresh
	 * or retry. It returns null when the URI response can't be parsed or errorDetect() lets a
	 * non-OK status through.
	 */
	public StreamData getStream(MovieEntity me, String serviceType) throws ApiException {
		boolean tsEndTrimmed = false;
		double watchPosition = 0;
		Long startTimestamp = 0L; 
		Long endTimestamp = 0L;
		String dalbenia_uri = "";
		
		// get current media position from subscription
		if (serviceType == null) {
			// VOD and OPVR play as VOD movie, NPVR as VOD NPVR and EPG as live TV. Any other type
			// leaves serviceType null.
			if (MovieEntity.TYPE_VOD.equalsIgnoreCase(me.getEntityType()) || MovieEntity.TYPE_OPVR.equalsIgnoreCase(me.getEntityType())) {
				serviceType = MovieEntity.SERVICE_TYPE_VOD_MOVIE;
			} else {
				if (MovieEntity.TYPE_NPVR.equalsIgnoreCase(me.getEntityType())) {
					serviceType = MovieEntity.SERVICE_TYPE_VOD_NPVR;
				} else {
					if (MovieEntity.TYPE_EPG.equalsIgnoreCase(me.getEntityType())) {
						serviceType = MovieEntity.SERVICE_TYPE_LIVE_TV;
					} else {
						if (MovieEntity.TYPE_OPVR.equalsIgnoreCase(me.getEntityType())) {
							serviceType = MovieEntity.SERVICE_TYPE_VOD_NPVR;
						}
					}
				}
			}
		}

		// For VOD movies, entity-start-player supplies the resume position. If that call fails or
		// can't be parsed, the position stays 0 and the stream request still goes ahead.
		if (MovieEntity.SERVICE_TYPE_VOD_MOVIE.equalsIgnoreCase(serviceType)) {
			// rest
			Builder uri = Uri.parse(getApiUrl()).buildUpon();
			uri.appendEncodedPath("sws/subscription/vod/entity-start-player.json");
			uri.appendQueryParameter("deviceType", deviceType(mContext));
			uri.appendQueryParameter("entityId", "" + me.getId());
			uri.appendQueryParameter("objectType", "CONTENT");
			
			HttpResult result = SimpleHTTP.openUrl(uri);
			if (result.isOK()) {
				try {
					JsonNode json = mapper.readTree(result.getInputStream());
					// asDouble(0) covers a value that can't be read as a number.
					watchPosition = json.findValue("watchPosition").asDouble(0);
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				DebugLog.d("ServerAPI.getStream() - entity-start-player.json result code " + result.getResponseCode());
			} else {
				DebugLog.w("ServerAPI.getStream() - entity-start-player.json result code " + result.getResponseCode());
			}
		}

		// get the stream URI
		Builder uri = Uri.parse(getApiUrl()).buildUpon();
		uri.appendEncodedPath("sws/server/streaming/uris.json");

		if (me.channelKey != null) {
			uri.appendQueryParameter("channelKey", "" + me.channelKey);
		}
		if (me.getId() > 0) {
			uri.appendQueryParameter("contentId", "" + me.getId());
		}
		uri.appendQueryParameter("deviceType", deviceType(mContext));
		// Timeshift and NPVR take the resume position from the user's history instead. When
		// app_dpi is above 240, the history is the first 200 recently watched entries of any type;
		// otherwise it is the recently visited preference. If the ID appears more than once, the
		// last match wins.
		if (MovieEntity.SERVICE_TYPE_TIMESHIFT_TV.equals(serviceType) || MovieEntity.SERVICE_TYPE_VOD_NPVR.equals(serviceType)) {
			// get array of recently visited items and find the one we want to playback
			List<MovieEntity> re;
			int smallDpi = 240;
			int dpi = mContext.getResources().getInteger(R.integer.app_dpi);
			if (dpi > smallDpi) {
				re = getMyRecentlyWatched(0, 200, "").getEntities();
			} else {
				re = getMyRecentlyVisited(false);
			}
			if (re != null) {
				Iterator<MovieEntity> iter = re.iterator();
				MovieEntity e;
				while (iter.hasNext()) {
					e = iter.next();
					if (me.getId() == e.entityId.intValue()) {
							watchPosition = e.watchPosition;
					}
				}
			}
		}

		if (MovieEntity.SERVICE_TYPE_TIMESHIFT_TV.equals(serviceType)) {
			startTimestamp = me.startTimestamp;
			endTimestamp = me.endTimestamp;
			Channel channelInfo = SL.get(mContext, ChannelInfoService.class).getChannel(me.channelKey);
			if (channelInfo != null) {
				// The channel overlaps widen the window: start moves earlier by epgStartOverlap
				// and end moves later by epgEndOverlap. Without channel info, the program's own
				// times are used.
				startTimestamp = startTimestamp - channelInfo.epgStartOverlap;
				endTimestamp = endTimestamp + channelInfo.epgEndOverlap;
			}

			// Worked example in minutes, with no overlap: start 600, end 660, now 630. The end of
			// 660 is after now minus 4, which is 626, so the end becomes max(602, 626) = 626.
			// Because the original 660 is greater than 626, the stream is flagged as trimmed.
			if (endTimestamp > System.currentTimeMillis() - 4L * 60L * 1000L) {
				/*
				 * Put the endTimestamp to the actual time minus 4 minutes, but make sure it is
				 * at least 2 minutes after the startTimestamp.
				 */
				endTimestamp = Math.max(startTimestamp + 2L * 60L * 1000L, System.currentTimeMillis() - 4L * 60L * 1000L); 				
				DebugLog.d("Timeshift end trimmed from " + me.endTimestamp + " + " + (channelInfo == null ? 0 : channelInfo.epgEndOverlap));
				DebugLog.d("                        to " + endTimestamp);
				
				if (me.endTimestamp > endTimestamp) { 
					tsEndTrimmed = true;
				}
			}
			// Only timeshift sends both bounds; start-over sends just the start below.
			uri.appendQueryParameter("fromTimestamp", startTimestamp + "");
			uri.appendQueryParameter("toTimestamp", endTimestamp + "");
		}
		
		// Start-over sends the program start and no toTimestamp.
		if (MovieEntity.SERVICE_TYPE_STARTOVER_TV.equals(serviceType)) {
			uri.appendQueryParameter("fromTimestamp", "" + me.startTimestamp );  
		}

		uri.appendQueryParameter("serviceType", serviceType);
		// subscriptionCode comes from the last stored subscription configuration.
		uri.appendQueryParameter("subscriptionCode", SL.get(mContext, AppSettingsService.class).getSubscription());

		HttpResult result = SimpleHTTP.openUrl(uri);

		DebugLog.v("ServerAPI.getStream() result code " + result.getResponseCode());
		if (result.isOK()) {
			try {
				JsonNode json = mapper.readTree(result.getInputStream());
				
				JsonNode json_uri = json.findValue("uri");
				if (json_uri  != null) {
					JsonNode json_sm_encrypted = json.findValue("securemediaEncrypted");
					JsonNode json_vm_encrypted = json.findValue("verimatrixEncrypted");
	
					
					dalbenia_uri = json_uri.asText();
					DebugLog.d("getStream: " + dalbenia_uri);
					
					StreamData.Encryption encryption = StreamData.Encryption.NONE;

					// If both flags are true, the second check runs last, so the stream is marked
					// with the latter encryption kind.
					if (json_sm_encrypted != null && json_sm_encrypted.asBoolean(false)) {
						encryption = StreamData.Encryption.SECUREMEDIA;
					}
					if (json_vm_encrypted != null && json_vm_encrypted.asBoolean(false)) {
						encryption = StreamData.Encryption.VERIMATRIX;
					}
					
					return new StreamData(dalbenia_uri, watchPosition, tsEndTrimmed, encryption);

				} else if (json.findValue("uris") != null) {
					// A uris list without a single uri is treated as not playable on this device.
					// A response with neither key is reported as a server error.
					throw new NotSupportedException(
							"ServerApiService.getStream() - no " +
							"uri in response - not playable on this device");
				} else {
					throw new ServerError(
							"ServerApiService.getStream() - uris not found in JSON response.");
				}
			} catch (JsonProcessingException e) {
				DebugLog.wtf("ServerApiService.getStream - JSON parsing failed", e);
			} catch (IOException e) {
				DebugLog.e("ServerApiService.getStream - IOException", e);
			}
		} else {
			// 404 bodies are checked for a purchase hint. Text containing urchase, which matches
			// both Purchase and purchase, gives NotPurchasedException; anything else gives
			// NotFoundException.
			if (result.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				ServerErrorResponse response = getServerResponseObject(result);
				DebugLog.d("ServerApiService", "getStream()  - 404 NOT FOUND status: " + response.toString());
				if (response.toString().contains("urchase")) {
					throw new NotPurchasedException("ServerApiService.getStream() - Not purchased.");
				}
				throw new NotFoundException("ServerApiService.getStream() - Not found.");
			}

			errorDetect(result);
		}

		return null;
	}

	/**
	 * Direct call without ApiExecutor. errorDetect() raises an exception for a failed status, and
	 * the result is closed either way.
	 */
	public void rateVodEntity(final int entityId, final int rating) throws ApiException {
		Builder uri = Uri.parse(getApiUrl()).buildUpon();
		uri.appendEncodedPath("sws/subscription/vod/rate-entity.json");
		uri.appendQueryParameter("entityId", String.valueOf(entityId));
		uri.appendQueryParameter("rating", String.valueOf(rating));

		HttpResult result = SimpleHTTP.openUrl(uri);
		try {
			errorDetect(result);
		} finally {
			IO.close(result);
		}
	}

	// SERVICE_URL="{https}://[server]/sws/subscription/vod/pvr-add-program.json"
	public int recordEpgAdd(int epgId) throws ApiException {
		// Returns the new pvrProgramId on success, -1 for a 463 status, and -2 when errorDetect()
		// lets another status through or the body can't be read. It is not wrapped in ApiExecutor,
		// so authentication errors are not retried.
		HttpResult result = SimpleHTTP.openUrl(getApiUrl() + "/sws/subscription/vod/pvr-add-program.json?epgId=" + epgId);
		try {
			if (!result.isOK()) {
				if (result.getResponseCode() == 463) {
					return -1;
				}
				errorDetect(result);
				return -2;
			} else { 
				try {
					// asInt(-2) makes a pvrProgramId that can't be read as an int come back as -2,
					// the same value as a failure.
					Integer prvProgramId = mapper.readTree(result.getInputStream()).findValue("pvrProgramId").asInt(-2);
					DebugLog.d("ServerApiService.recordEpgAdd(" + epgId + ") added, prvrProgramId is " + prvProgramId);
					return prvProgramId;
				} catch (JsonProcessingException e) {
					DebugLog.wtf("ServerApiService.recordEpgAdd(" + epgId + ") failed because of JSON error", e);
					return -2;
				} catch (IOException e) {
					DebugLog.e("ServerApiService.recordEpgAdd(" + epgId + ") failed because of IO error", e);
					return -2;
				}
			}
		} finally {
			IO.close(result);
		}
	}
	
	/**
	 * Returns the pvrPatternId of the new series rule. It returns -1 when the status is not OK and
	 * errorDetect() does not throw, or when the id can't be read as an int, and -2 on JSON or IO
	 * errors.
	 */
	public int recordEpgSeriesAdd(int epgId) throws ApiException {
		Builder uri = Uri.parse(getApiUrl()).buildUpon();
		uri.appendEncodedPath("sws/subscription/vod/pvr-add-simple-pattern.json");
		uri.appendQueryParameter("epgId", String.valueOf(epgId));
		uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());

		HttpResult result = SimpleHTTP.openUrl(uri);
		try {
			if (!result.isOK()) {
				errorDetect(result);
				return -1;
			} else { 
				try {
					Integer pvrProgramId = mapper.readTree(result.getInputStream()).findValue("pvrPatternId").asInt(-1);
					DebugLog.d("ServerApiService.recordEpgSeriesAdd(" + epgId + ") added, pvrPatternId is " + pvrProgramId);
					return pvrProgramId;
				} catch (JsonProcessingException e) {
					DebugLog.wtf("ServerApiService.recordEpgSeriesAdd(" + epgId + ") failed because of JSON error", e);
					return -2;
				} catch (IOException e) {
					DebugLog.e("ServerApiService.recordEpgSeriesAdd(" + epgId + ") failed because of IO error", e);
					return -2;
				}
			}
		} finally {
			IO.close(result);
		}
	}
		
	/**
	 * Only the status is examined, by errorDetect(); the body is not read.
	 */
	public void recordEpgRemove(int pvrProgramId) throws ApiException {
		DebugLog.d("ServerApiService.recordEpgRemove(" + pvrProgramId + ")");
		HttpResult result = SimpleHTTP.openUrl(getApiUrl() + "/sws/subscription/vod/pvr-remove-program.json?pvrProgramId=" + pvrProgramId);
		errorDetect(result);
	}
	

	/**
	 * Removes a series rule by pattern ID over plain HTTP, with the same status handling as
	 * recordEpgRemove().
	 */
	public void recordEpgSeriesRemove(int pvrPatternId, boolean removeAlreadyRecorderPVR) throws ApiException {
		DebugLog.d("ServerApiService.recordEpgSeriesRemove(" + pvrPatternId + ", " + removeAlreadyRecorderPVR + ")");
		Builder uri = Uri.parse(getApiUrl()).buildUpon();
		uri.appendEncodedPath("sws/subscription/vod/pvr-remove-pattern.json");
		uri.appendQueryParameter("includePvrPrograms", removeAlreadyRecorderPVR ? "true" : "false");
		uri.appendQueryParameter("pvrPatternId", pvrPatternId + "");

		HttpResult result = SimpleHTTP.openUrl(uri);
		errorDetect(result);
	}

	/**
	 * Purchases over the HTTPS base URL, with the PIN in the query. On 200 the body supplies
	 * expiration and credit, and the status is copied in. On other statuses an info object holding
	 * only responseCode is prepared, but execute() still calls errorDetect(), so that object is
	 * returned only for statuses errorDetect() does not throw on.
	 */
	public PurchasedEntityInfo purchaseEntity(final int id, final String pin) throws ApiException {
		DebugLog.v("ServerApiService.purchaseEntity(" + id + ")");
		ApiExecutor<PurchasedEntityInfo> e;
		e = new ApiExecutor<PurchasedEntityInfo>() {
			HttpResult executiveCode() throws ApiException {

				// rest
				Builder uri = Uri.parse(getApiUrlSecured()).buildUpon();
				uri.appendEncodedPath("sws/subscription/vod/purchase-entity.json");
				uri.appendQueryParameter("deviceType", deviceType(mContext));
				uri.appendQueryParameter("id", "" + id);
				uri.appendQueryParameter("pin", pin);
				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.purchaseEntity() result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
						resultObject = mapper.readValue(result.getInputStream(), PurchasedEntityInfo.class);
						resultObject.responseCode = result.getResponseCode();
						if (resultObject == null) {
							DebugLog.wtf("ServerApiService.purchaseEntity(" + id + ") server return NULL");
							throw new ServerError("Server return nothing for purchase request");
						}
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApiService.purchaseEntity(" + id + ")", e);
						throw new ServerError("ServerApi.purchaseEntity() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.purchaseEntity() failed", e);
						throw new ConnectionFailedException("ServerApi.purchaseEntity() failed", e);
					} finally {
						IO.close(result);
					}
				} else {
					resultObject = new PurchasedEntityInfo();
					resultObject.responseCode = result.getResponseCode();
				}

				return result;
			}
		};
		return e.execute();
	}

	/**
	 * Requires a stored ISP and returns the entities array of entity-chapters.json as an array. A
	 * non-OK status that errorDetect() lets through returns null.
	 */
	public EntityChapter[] getEntityChapters(final int entityId) throws ApiException {
		ApiExecutor<EntityChapter[]> e;
		e = new ApiExecutor<EntityChapter[]>() {
			HttpResult executiveCode() throws ApiException {
				AppSettingsService s = SL.get(mContext, AppSettingsService.class);
				if (s.getISP() == null || s.getISP().isEmpty()) {
					throw new NotConfiguredExpcetion();
				}

				// rest
				Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/server/vod/entity-chapters.json");
				uri.appendQueryParameter("entityId", "" + entityId);
				uri.appendQueryParameter("imageSize", mImageSize);
				uri.appendQueryParameter("isp", s.getISP());
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.getEntityChapters() result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
						JsonParser entities = mapper.readTree(result.getInputStream()).findValue("entities").traverse();
						resultObject = mapper.readValue(entities, new TypeReference<EntityChapter[]>() {});
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApiService.getEntityChapters(" + entityId + ")", e);
						throw new ServerError("ServerApi.getEntityChapters() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getEntityChapters() failed", e);
						throw new ConnectionFailedException("ServerApi.getEntityChapters() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}
		};
		return e.execute();
	}


	/**
	 * Returns the paired devices as a LinkedList. A 401 makes execute() refresh the token and try
	 * again.
	 */
	public List<Device> getPairedDevices() throws ApiException {
		ApiExecutor<List<Device>> e;
		e = new ApiExecutor<List<Device>>() {
			HttpResult executiveCode() throws ApiException {

				// rest
				Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/settings/paired-devices.json");

				HttpResult result = SimpleHTTP.openUrl(uri);
				
				DebugLog.d("ServerAPI.getPairedDevices() result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
						resultObject = mapper.readValue(result.getInputStream(), new TypeReference<LinkedList<Device>>() {});
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApiService.getPairedDevices()", e);
						throw new ServerError("ServerApi.getPairedDevices() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.getPairedDevices() failed", e);
						throw new ConnectionFailedException("ServerApi.getPairedDevices() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}
		};
		return e.execute();
	}

	/**
	 * The response is parsed as a device list and held by the executor, but it is discarded
	 * because execute()'s value is not returned.
	 */
	public void removePairedDevice(final String deviceId) throws ApiException {

		ApiExecutor<Void> e;
		e = new ApiExecutor<Void>() {
			HttpResult executiveCode() throws ApiException {

				// rest
				Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/settings/remove-device.json"); 
				uri.appendQueryParameter("deviceId", deviceId);

				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.removePairedDevice(" + deviceId + ") result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
						resultObject = mapper.readValue(result.getInputStream(), new TypeReference<LinkedList<Device>>() {});
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApiService.removePairedDevice()", e);
						throw new ServerError("ServerApi.removePairedDevice() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.removePairedDevice() failed", e);
						throw new ConnectionFailedException("ServerApi.removePairedDevice() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}
		};
		e.execute();
	}

	/**
	 * Re-named STB or PairedDevice
	 * @param deviceIdOrStbCode - device ID or stbCode
	 * @param newDeviceName - Name to replace actual name on server
	 * @param stbDevice - true for STB, false for PairedDevice
	 * @throws ApiException 
	 */
	public void setDeviceName(final String deviceIdOrStbCode, final String newDeviceName, final boolean stbDevice) throws ApiException {

		// When stbDevice is true, an STB is renamed by subscriptionStbAccountCode; when false, a
		// paired device is renamed by deviceId. The parsed device list is discarded, as in
		// removePairedDevice().
		ApiExecutor<Void> e;
		e = new ApiExecutor<Void>() {
			HttpResult executiveCode() throws ApiException {

				// rest
				Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/subscription/settings/set-device-name.json");
				if (stbDevice) {
					uri.appendQueryParameter("deviceName", newDeviceName);
					uri.appendQueryParameter("subscriptionStbAccountCode", deviceIdOrStbCode);
				} else {
					uri.appendQueryParameter("deviceId", deviceIdOrStbCode);
					uri.appendQueryParameter("deviceName", newDeviceName);
				}
				
				HttpResult result = SimpleHTTP.openUrl(uri);
				DebugLog.d("ServerAPI.setDeviceName(" + deviceIdOrStbCode + ") result code " + result.getResponseCode());
				if (result.isOK()) {
					try {
						resultObject = mapper.readValue(result.getInputStream(), new TypeReference<LinkedList<Device>>() {});
					} catch (JsonProcessingException e) {
						DebugLog.wtf("ServerApiService.setDeviceName()", e);
						throw new ServerError("ServerApi.setDeviceName() failed", e);
					} catch (IOException e) {
						DebugLog.e("ServerApi.setDeviceName() failed", e);
						throw new ConnectionFailedException("ServerApi.setDeviceName() failed", e);
					} finally {
						IO.close(result);
					}
				}
				return result;
			}
		};
		e.execute();
	}

	/**
	 * Loads the EPG of all channels for the given day.
	 * @param date
	 * @throws ApiException
	 */
	public void loadEPGs(Time date, boolean forceCheck) throws ApiException {
		// Loads the given day for each channel row of DbService.getChannels(), one request per
		// channel, and stops early when the thread is interrupted. An ApiException from one
		// channel ends the loop and propagates, so later channels are not loaded.
		DebugLog.v("ServerApiService.loadEPGs() - started");

		DbService db = SL.get(mContext, DbService.class);
		Cursor c = db.getChannels();

		int channelKeyIndex = c.getColumnIndex(ChannelColumns.channelKey.toString());
		c.getColumnIndex(ChannelColumns.trailer.toString());

		while (c.moveToNext() && !Thread.currentThread().isInterrupted()) {
			String channelKey = c.getString(channelKeyIndex);
			loadEPGForChannel(channelKey, date, forceCheck);
		}
		DebugLog.v("ServerApiService.loadEPGs() - completed");
	}

	/**
	 * Loads the EPG of one channel for the given day into the db
	 * @param channelKey
	 * @param date
	 * @param forceCheck
	 * @return true if EPG loaded
	 * @throws ApiException
	 */
	public boolean loadEPGForChannel(final String channelKey, final Time date, final boolean forceCheck) throws ApiException {
		// Without forceCheck, a day already present in the database is not fetched and false is
		// returned. Otherwise the request runs and true is returned, even when the response came
		// from cache or was not OK and nothing was stored.
		DebugLog.d("ServerApiService.loadEPGForChannel(" + channelKey + "," + date + "," + forceCheck + ")");

		if (!forceCheck) {
			DbService db = SL.get(mContext, DbService.class);
			if (db.isProgramForDay(date, channelKey)) {
				DebugLog.d("ServerApiService.loadEPGForChannel(" + channelKey + "," + date + "," + forceCheck + ") - stop, data exist and no forceRefresh requested");
				return false;
			}
		}

		new ApiExecutor<Void>() {

			HttpResult executiveCode() throws ApiException {
				// The query window runs from local midnight of the day to 02:59:59 of the next
				// day. For 31 January it ends on 1 February at 02:59:59, because normalize() rolls
				// the overflowing monthDay into the next month.
				Time lt = new Time(date);
				lt.hour = 0;
				lt.minute = 0;
				lt.second = 0;
				lt.normalize(true); // fills date and time values
				long fromTimestamp = lt.toMillis(true);

				// EPG query also covers programs up to 2:59 of the
				// following day
				lt.monthDay = lt.monthDay + 1;
				lt.hour = 2;
				lt.minute = 59;
				lt.second = 59;
				lt.normalize(true); // fills date and time values
				long toTimestamp = lt.toMillis(true);

				// rest
				Builder uri = Uri.parse(getApiUrl()).buildUpon();
				uri.appendEncodedPath("sws/server/tv/channel-programs.json");
				uri.appendQueryParameter("channelKey", channelKey);
				uri.appendQueryParameter("fromTimestamp", "" + fromTimestamp);
				uri.appendQueryParameter("imageSize", mImageSize);
				uri.appendQueryParameter("language", Locale.getDefault().getISO3Language());
				AppSettingsService s = SL.get(mContext, AppSettingsService.class);
				appendMultipleParam(uri, "offer", s.getOffers());
				uri.appendQueryParameter("toTimestamp", "" + toTimestamp);
				HttpResult result = SimpleHTTP.openUrl(uri);
				try {
					// Cached responses are not stored, so a cache hit leaves the existing program
					// rows as they are.
					if (result.isOK() && !result.isFromCache()) {
						JsonNode epgJson = mapper.readTree(result.getInputStream());
						storeEpgForOneDayAndOnedChannel(channelKey, fromTimestamp, toTimestamp, epgJson);
					}
				} catch (JsonProcessingException e) {
					DebugLog.wtf("ServerApi.loadEPGForChannel() failed", e);
					throw new ServerError("ServerApi.loadEPGForChannel() failed", e);
				} catch (IOException e) {
					DebugLog.e("ServerApi.loadEPGForChannel() failed", e);
					throw new ConnectionFailedException("ServerApi.loadEPGForChannel() failed", e);
				} finally {
					IO.close(result);
				}
				return result;
			}
		}.execute();

		return true;
	}

	/**
	 * Replaces one channel's programs for one day within a transaction. The rows for that day are
	 * truncated, then each program is inserted; for a channel that is not a trailer and has an
	 * empty list, placeholder blocks are inserted instead. The day key is the date-only format3339
	 * string of fromTimestamp.
	 */
	private void storeEpgForOneDayAndOnedChannel(String channelKey, long fromTimestamp, long toTimeStamp, JsonNode epgJson) {
		Time date = new Time();
		date.set(fromTimestamp);
		String dateString = date.format3339(true);

		DbService db = SL.get(mContext, DbService.class);
		ChannelInfoService cis = SL.get(mContext, ChannelInfoService.class);
		Channel channel = cis.getChannel(channelKey);

		try {
			db.beginTransaction();

			// Deleting and inserting inside the same transaction means commit() covers both, and a
			// throw part-way skips the commit.
			db.truncateProgram(date, channelKey);

			if (epgJson.size() > 0) {

				Iterator<JsonNode> epgElemens = epgJson.elements();
				JsonNode program;
				int i = 0;
				while (epgElemens.hasNext()) {
					program = epgElemens.next();

					long startTimestamp = program.get("startTimestamp").asLong();
					long endTimestamp = program.get("endTimestamp").asLong();
					// End times are capped at toTimeStamp plus 57 minutes (60 minus 3). With the
					// window ending at 02:59:59, a program running to 05:00 is stored as ending at
					// 03:56:59.
					endTimestamp = Math.min(toTimeStamp + 60 * 60 * 1000 - 3 * 60 * 1000, endTimestamp);

					ContentValues cv = new ContentValues();
					cv.put(ProgramColumns.date.toString(), dateString);
					cv.put(ProgramColumns.channelKey.toString(), channelKey);
					cv.put(ProgramColumns.epgId.toString(), program.get("epgId").asInt());
					cv.put(ProgramColumns.name.toString(), program.get("name").asText());
					cv.put(ProgramColumns.shortDescription.toString(), program.get("shortDescription").isNull() ? "" : program.get("shortDescription").asText());
					// Timestamps are stored as whole seconds in text; for example, 1700000000123
					// ms becomes 1700000000.
					cv.put(ProgramColumns.startTimestamp.toString(), String.valueOf(startTimestamp / 1000));
					cv.put(ProgramColumns.endTimestamp.toString(), String.valueOf(endTimestamp / 1000));
					// A JSON null counts as enabled and stores 1. An explicit false stores 0.
					cv.put(ProgramColumns.timeShiftEnabled.toString(), (program.get("timeShiftEnabled").isNull() || program.get("timeShiftEnabled").asBoolean()) ? 1 : 0);
					cv.put(ProgramColumns.npvrEnabled.toString(), (program.get("npvrEnabled").isNull() || program.get("npvrEnabled").asBoolean()) ? 1 : 0);
					i++;
					db.addNewProgramItem(cv);
					// Yielding between inserts lets other threads run while a long schedule is
					// written.
					Thread.yield();
				}
			} else {
				// Trailer channels get no placeholder rows when their EPG is empty.
				if (!channel.trailerChannel)
					storeEpgEmptyBlock(channelKey, dateString, fromTimestamp, fromTimestamp + 24 * 60 * 60 * 1000, -3);
			}
			db.commit();
		} finally {
			db.endTransaction();
		}
	}

	// store fake EPG
	private void storeEpgEmptyBlock(String channelKey, String dateString, long fromTimestamp, long toTimeStamp, int id) {
		// Only id -3 is handled. It writes 14 consecutive 2-hour rows with the empty-program
		// message, covering 28 hours from fromTimestamp; toTimeStamp is not used. For example,
		// starting from 0 seconds the rows run 0-7200, 7200-14400, and so on up to 93600-100800.
		DbService db = SL.get(mContext, DbService.class);
		// insert fake messages about missing epg
		if (id == -3) {		
			int steps = 14;
			for (int n = 0; n < steps; n++)	{
				ContentValues cv = new ContentValues();
				cv.put(ProgramColumns.epgId.toString(), id);
				cv.put(ProgramColumns.date.toString(), dateString);
				cv.put(ProgramColumns.name.toString(), mContext.getResources().getString(R.string.message_program_empty)); 
				cv.put(ProgramColumns.channelKey.toString(), channelKey);
				cv.put(ProgramColumns.startTimestamp.toString(), String.valueOf(fromTimestamp/1000 + n*2*60*60 ));
				cv.put(ProgramColumns.endTimestamp.toString(), String.valueOf(fromTimestamp/1000 + (n+1)*2*60*60 ));
				db.addNewProgramItem(cv);
			}
		}
	}

	/*
	 * Storing subscribed channels into DB
	 * */
	private void storeSubscribedChannels(JsonNode sChannelsJson) {
		// Updates or inserts rows for the subscription's channels, marks each one purchased, then
		// renumbers the table with reindexChannelNumber(). Rows are keyed by channelKey; DVB
		// entries without a key get a synthetic key built from their DVB name.
		DbService db = SL.get(mContext, DbService.class);

		DebugLog.v("ServerApiService.storeSubscribedChannels() - started");

		Iterator<JsonNode> sChannels = sChannelsJson.elements();
		JsonNode channel;
		while (sChannels.hasNext()) {
			channel = sChannels.next();

			// A null channelKey marks a DVB-only entry. Such an entry is kept only when its
			// dvbChannelType is TV, ignoring case.
			String channelKey = channel.get("channelKey").textValue();

			// skip DVB channels that are not TV channels
			if (channelKey == null && !"TV".equalsIgnoreCase(channel.get("dvbChannelType").asText())) {
				continue;
			}

			ContentValues cv = new ContentValues();

			String dvbChannelName = channel.get("dvbChannelName").textValue();

			if (channelKey == null) {
				channelKey = "DVB:" + channel.get("dvbChannelName").textValue();
				if (dvbChannelName != null) {
					cv.put(ChannelColumns.channelName.toString(), dvbChannelName.replaceFirst("dvb://.*$", "").trim()); // remove the dvb:// suffix
				}
			}

			cv.put(ChannelColumns.channelNumber.toString(), channel.get("channelNumber").asInt());
			cv.put(ChannelColumns.parentalControl.toString(), channel.get("parentalControl").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.iptv.toString(), channel.get("iptv").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.dvb.toString(), channel.get("dvb").asBoolean() ? 1 : 0);

			cv.put(ChannelColumns.dvbChannelName.toString(), dvbChannelName);
			cv.put(ChannelColumns.dvbChannelType.toString(), channel.get("dvbChannelType").textValue());

			cv.put(ChannelColumns.purchased.toString(), 1);

			db.updateOrAddChannelItem(channelKey, cv);

		}
		db.reindexChannelNumber();
		DebugLog.v("ServerApiService.storeSubscribedChannels() - completed");
	}
	
	/**
	 * Writes every channel in channels.json with its capabilities and iptv=1. purchased=1 is
	 * written only when purchasedChannelsJson has a field named by the channel key; otherwise the
	 * purchased column is left out of the row update.
	 */
	private void storeAllChannelsWithDetails(JsonNode channelsJson, JsonNode purchasedChannelsJson) {
		DbService db = SL.get(mContext, DbService.class);

		DebugLog.v("ServerApiService.storeAllChannelsWithDetails() - started");

		Iterator<JsonNode> sChannels = channelsJson.elements();
		JsonNode channel;
		while (sChannels.hasNext()) {
			channel = sChannels.next();
			String channelKey = channel.get("channelKey").asText();
			
			ContentValues cv = new ContentValues();
			cv.put(ChannelColumns.channelId.toString(), channel.get("channelId").asInt());
			cv.put(ChannelColumns.channelName.toString(), channel.get("channelName").asText());
			cv.put(ChannelColumns.originalLanguage.toString(), channel.get("originalLanguage").asText());
			cv.put(ChannelColumns.weight.toString(), channel.get("weight").asInt());
			cv.put(ChannelColumns.trailer.toString(), channel.get("trailer").asBoolean() ? 1 : 0);

			cv.put(ChannelColumns.logo.toString(), channel.get("logo").textValue());
			
			cv.put(ChannelColumns.iptv.toString(), 1);

			cv.put(ChannelColumns.timeShiftEnabled.toString(), channel.get("timeShiftEnabled").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.startOverTvEnabled.toString(), channel.get("startOverTvEnabled").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.pauseTvEnabled.toString(), channel.get("pauseTvEnabled").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.liveTvPlayable.toString(), channel.get("liveTvPlayable").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.recordTvPlayable.toString(), channel.get("recordTvPlayable").asBoolean() ? 1 : 0);
			// npvrEnabled treats a JSON null as enabled. For the other flags, a null reads as
			// false through asBoolean().
			cv.put(ChannelColumns.npvrEnabled.toString(), (channel.get("npvrEnabled").isNull() || channel.get("npvrEnabled").asBoolean()) ? 1 : 0);
			cv.put(ChannelColumns.npvrForStartedProgram.toString(), channel.get("npvrForStartedProgram").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.npvrForEndedProgram.toString(), channel.get("npvrForEndedProgram").asBoolean() ? 1 : 0);
			cv.put(ChannelColumns.storedMediaDuration.toString(), channel.get("storedMediaDuration").asInt());
			cv.put(ChannelColumns.epgStartOverlap.toString(), channel.get("programStartOverlapTime").asInt());
			cv.put(ChannelColumns.epgEndOverlap.toString(), channel.get("programEndOverlapTime").asInt());
			// has(channelKey) checks for a field name, so purchasedChannelsJson has to be an
			// object keyed by channel key for this to match.
			if (purchasedChannelsJson.has(channelKey)) cv.put(ChannelColumns.purchased.toString(), 1);

			db.updateOrAddChannelItem(channelKey, cv);
		}
		DebugLog.v("ServerApiService.storeAllChannelsWithDetails() - completed");
	}

	/**
	 * Each store wrapper posts the whole collection as the new value of one user preference, with
	 * share=true passed to the server.
	 */
	public void storeRecentItems(Collection<MovieEntity> recentItems) throws ApiException {
		storeItems(recentItems, "sws/subscription/settings/set-user-pref.json?name=recentlyVisitedEntities&share=true");
	}

	public void storeBookmarkItems(Collection<MovieEntity> recentItems) throws ApiException {
		storeItems(recentItems, "sws/subscription/settings/set-user-pref.json?name=bookmarks&share=true");
	}

	public void storeRemindersItems(Collection<MovieEntity> reminderItems) throws ApiException {
		storeItems(reminderItems, "sws/subscription/settings/set-user-pref.json?name=reminders&share=true");
	}

	/**
	 * Serializes the items into a JSON array of summary objects and posts it as the form field
	 * value. 301 and 302 redirects are followed by hand, as in saveFavoriteChannelsList(). Unlike
	 * that method, it calls errorDetect() itself before returning.
	 */
	public void storeItems(final Collection<MovieEntity> recentItems, final String savePath) throws ApiException {
		DebugLog.d("ServerApiService.storeItems(" + savePath + ") | count: " + recentItems.size());
		ApiExecutor<Void> e = new ApiExecutor<Void>() {
			HttpResult executiveCode() throws ApiException {
				ArrayNode array = mapper.createArrayNode();
				ObjectNode item;
				
				for (MovieEntity me : recentItems) {
					// Null entries and entities with id -1 are left out of the saved list.
					if (me != null && me.getId() != -1) {
						item = mapper.createObjectNode();
						me.setType(me.getEntityType());
	
						item.put("entityId", me.getId());
						item.put("type", me.getEntityType());
						item.put("title", me.title);
						item.put("coverImage", me.coverImage);
	
						// just the ones that are not null
						if (me.createdTimestamp != null)
							item.put("createdTimestamp", me.createdTimestamp);
	
						if (me.startTimestamp != null)
							item.put("startTimestamp", me.startTimestamp);
	
						// endTimestamp is preferred; duration is written only when there is no end
						// time.
						if (me.endTimestamp != null) {
							item.put("endTimestamp", me.endTimestamp);
						} else if (me.duration != null) {
							item.put("duration", me.duration);
						}
	
						if (me.year != null)
							item.put("year", me.year);
	
						if (me.channelKey != null)
							item.put("channelKey", me.channelKey);
	
						// genre
						ArrayNode genres = item.putArray("genres");
						// genres is always written, as [] when the entity has none.
						if (me.genres != null) {
							for (String genre: me.genres)
								genres.add(genre);
						}
	
						// audience
						if (me.audience != null)
							item.put("audience", me.audience);
	
						array.add(item);
					}
				}

				try {
					final String s = mapper.writeValueAsString(array);
					
					boolean repeat;
					HttpResult result;
					String localApiUrl = getApiUrl() + "/" + savePath ;
					
					do {
						repeat = false;

						HttpURLConnection r = SimpleHTTP.makeRequest(localApiUrl);
			            r.setRequestMethod("POST");
			            r.setInstanceFollowRedirects(false);

						r.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			            
			            r.setUseCaches( false );
			            r.setDoInput(true);
			            
			            DataOutputStream wr = new DataOutputStream(r.getOutputStream ());
			            wr.writeBytes("value="+URLEncoder.encode(s,"UTF-8"));
						wr.flush();
						wr.close();
						
						result = SimpleHTTP.openUrl(r);
						
						if (result.getResponseCode() == 302 || result.getResponseCode() == 301) {
							repeat = true;
							localApiUrl = result.getResponseHeader("Location");
						}
					} while (repeat);

					errorDetect(result);
					return result;
				} catch (JsonGenerationException e) {
					DebugLog.wtf("ServerApiService.storeRecentItems() failed", e);
					throw new FatalException(e);
				} catch (JsonMappingException e) {
					DebugLog.wtf("ServerApiService.storeRecentItems() failed", e);
					throw new FatalException(e);
				} catch (IOException e) {
					DebugLog.e("ServerApiService.storeRecentItems() failed IOException:" + e.getLocalizedMessage(), e);
					throw new ServerError(e);
				}
			}
		};
		e.execute();
	}

	/*
	 * Update Subscribed Channels Configuration
	 * [server]/sws/subscription/settings/set-subscription-channels.json
	
	  subscriptionChannel={id};{channel-number};{pc}&
	  subscriptionChannel={id};{channel-number};{pc}&
	  subscriptionChannel={id};{channel-number};{pc}&...
	
	  where {id} should be channelKey for system channels and dvbChannelName for non-system
	  
	  pc is 'true' if parental control is on for the channel and 'false' otherwise
	  ---------------
	  any encoding allowed for URI should be used (e.g. %20 for space)
	  don't put spaces between & (ampersands) and subscriptionChannels
	*/
	public void updateChannelsConfiguration() throws ApiException {

		// Sends the purchased channel list as form entries of the form
		// subscriptionChannel=key;number;pc. Numbers count from 1 in cursor order; IPTV entries
		// come first, then DVB entries with their type. Nothing is sent when there are no
		// purchased channels. It runs outside ApiExecutor, so errors are not retried.
		DbService db;
		Cursor c;
		StringBuilder request_iptv = new StringBuilder();
		StringBuilder request_dvb = new StringBuilder();
		int channelNumber = 1;
		boolean parentalControl = false;

		try {
			db = SL.get(mContext, DbService.class);
			c = db.getPurchasedChannels(null, null);

			if (c.getCount() > 0) {
				int channelKey, iptv, dvb, dvbChannelType, parentalControlIndex;
				channelKey = c.getColumnIndex(ChannelColumns.channelKey.toString());
				c.getColumnIndex(ChannelColumns.channelNumber.toString());
				iptv = c.getColumnIndex(ChannelColumns.iptv.toString());
				dvb = c.getColumnIndex(ChannelColumns.dvb.toString());
				c.getColumnIndex(ChannelColumns.dvbChannelName.toString());
				dvbChannelType = c.getColumnIndex(ChannelColumns.dvbChannelType.toString());
				parentalControlIndex = c.getColumnIndex(ChannelColumns.parentalControl.toString());

				// URLEncoder turns ; into %3B. So an IPTV channel abc with number 2 and no
				// parental control becomes subscriptionChannel=abc%3B2%3Bfalse%3B&.
				final String separator = URLEncoder.encode(";", "UTF-8"); //URLEncoder => utf-8

				while (c.moveToNext()) {
					parentalControl = (c.getInt(parentalControlIndex) == 1) ? true : false;

					if (c.getInt(iptv) == 1) {
						request_iptv.append("subscriptionChannel=");
						request_iptv.append(URLEncoder.encode(c.getString(channelKey), "UTF-8"));
						request_iptv.append(separator);
						request_iptv.append(channelNumber);
						request_iptv.append(separator);
						request_iptv.append((parentalControl) ? "true" : "false");
						request_iptv.append(separator);
						request_iptv.append("&");
					}
					if (c.getInt(dvb) == 1) {
						request_dvb.append("subscriptionChannel=");
						request_dvb.append(URLEncoder.encode(c.getString(channelKey), "UTF-8"));
						request_dvb.append(separator);
						request_dvb.append(channelNumber);
						request_dvb.append(separator);
						request_dvb.append((parentalControl) ? "true" : "false");
						request_dvb.append(separator);
						request_dvb.append(c.getString(dvbChannelType));
						request_dvb.append("&");
					}

					// The counter goes up for every row, including rows that are neither IPTV nor
					// DVB, so each number follows the cursor position.
					channelNumber++;

				}
				// All DVB entries are appended after all IPTV entries in a single body.
				request_iptv.append(request_dvb);

				// delete last char (&) from the String
				// subscriptionChannel=Bx0Sh233IwU%3B1%3Btrue&subscriptionChannel=Bx0Sh233IwU%3B1%3Btrue
				request_iptv.deleteCharAt(request_iptv.length() - 1);
				
				final String body = request_iptv.toString();

				boolean repeat;
				HttpResult result;
				String url = getApiUrl() + "/sws/subscription/settings/set-subscription-channels.json";
				
				do {
					repeat = false;

					HttpURLConnection r = SimpleHTTP.makeRequest(url);
		            r.setRequestMethod("POST");
		            r.setInstanceFollowRedirects(false);

					r.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		            
		            r.setUseCaches( false );
		            r.setDoInput(true);
		            
		            DataOutputStream wr = new DataOutputStream(r.getOutputStream ());
		            try {
			            // The writer is closed in finally even if opening the response throws.
			            // After a redirect, the loop re-posts the same body to the Location
			            // target.
			            wr.writeBytes(body);
						wr.flush();
						
						result = SimpleHTTP.openUrl(r);
		            } finally {
						IO.close(wr);
		            }
					
					if (result.getResponseCode() == 302 || result.getResponseCode() == 301) {
						repeat = true;
						url = result.getResponseHeader("Location");
					}
				} while (repeat);
				
				errorDetect(result);
			}
		} catch (JsonGenerationException e) {
			DebugLog.wtf("ServerApiService.updateChannelsConfiguration() failed", e);
			throw new FatalException(e);
		} catch (JsonMappingException e) {
			DebugLog.wtf("ServerApiService.updateChannelsConfiguration() failed", e);
			throw new FatalException(e);
		} catch (SQLiteException e) {
			DebugLog.wtf("ServerApiService.updateChannelsConfiguration() failed - SQL", e);
			throw new FatalException(e);
		} catch (IOException e) {
			DebugLog.e("ServerApiService.updateChannelsConfiguration() failed IOException:" + e.getLocalizedMessage(), e);
			throw new ServerError(e);
		}
	}


	/**
	 * Returns the field itself, not a copy. The next configuration load replaces it with a new
	 * list.
	 */
	public List<StbAccount> getAllSubscriptionStbAccounts() {
		return mSTBs;
	}

	/**
	 * Create the Dalbenia authorization URL to be loaded in the Webview.
	 */
	public String getLoginFromUrl(String pairingPin) {
		// Builds the browser authorization URL from ConfigService values with response_type=code.
		// custom, isp_id and pairing_pin are added only when non-empty, and language uses
		// Locale.getLanguage() rather than the getISO3Language() used in API calls.
		ConfigService config = SL.get(mContext, ConfigService.class);

		Builder uri = Uri.parse(config.getOAuthUrl()).buildUpon();
		uri.appendEncodedPath("auth");
		uri.appendQueryParameter("client_id", config.getOAuthClientId());
		if (!TextUtils.isEmpty(config.getOAuthCustomName())) {
			uri.appendQueryParameter("custom", config.getOAuthCustomName());
		}
		if (!TextUtils.isEmpty(config.getIspId())) {
			uri.appendQueryParameter("isp_id", config.getIspId());
		}

		uri.appendQueryParameter("language", Locale.getDefault().getLanguage());
		if (!TextUtils.isEmpty(pairingPin)) {
			uri.appendQueryParameter("pairing_pin", pairingPin);
		}
		uri.appendQueryParameter("platform_id", config.getPlatfotmId());
		uri.appendQueryParameter("redirect_uri", "nangutv://oauth");
		uri.appendQueryParameter("response_type", "code");

		DebugLog.v("ServerApiService.getLoginFromUrl(): " + uri.toString());
		return uri.toString();
	}

	/**
	 * Exchanges an authorization code for tokens with the authorization_code grant. It returns
	 * null when the response can't be read or an IOException occurs.
	 */
	public OAuthTokenResponse getAccessToken(String code) throws ApiException {
		return getAccessToken(code, "code", "authorization_code");
	}

	/**
	 * Guards against concurrent refreshes. It is set and tested under the instance lock.
	 */
	private boolean tokenAlreadyRefreshing = false;
	/**
	 * A call that arrives while another refresh is running returns at once, without waiting or
	 * throwing. Otherwise the refresh token is traded for new tokens. When there is no refresh
	 * token, no tokens come back, or NotLoggedInException is raised (after which the stored tokens
	 * are cleared), the UI is sent ACTION_ASK_FOR_DEVICE_PAIRING and NotLoggedInException is
	 * thrown.
	 */
	public void refreshAccessToken() throws ApiException {
		synchronized (this) {
			if (tokenAlreadyRefreshing) return;
				tokenAlreadyRefreshing = true;
		}
		try {
			AppSettingsService s = SL.get(mContext, AppSettingsService.class);
			boolean notLoggedIn = s.getRefreshToken() == null || s.getRefreshToken().isEmpty();
			if (!notLoggedIn) {
				try {
					OAuthTokenResponse tokens;
					tokens = getAccessToken(s.getRefreshToken(), "refresh_token", "refresh_token");
					if (tokens != null) {
						s.setAccessToken(tokens.access_token);
						s.setRefreshToken(tokens.refresh_token);
						DebugLog.d("ServerApiService.refreshAccessToken() - token refreshed");
					} else {
						notLoggedIn = true;
					}
				} catch (NotLoggedInException e) {
					DebugLog.wtf("ServerApiService.refreshAccessToken() - " +
							"failed -> clear refresh token and force to relogin");
					s.clearAccessTokens();
					notLoggedIn = true;
				}
			}

			if (notLoggedIn) {
				DebugLog.wtf("ServerApiService.execute(): Still not configured, force relogin");

				Message msg = new Message();
				msg.what = R.id.ACTION_ASK_FOR_DEVICE_PAIRING; // go to login
				msg.arg1 = 0;
				SL.get(mContext, GlobalHandlerService.class).sendMessage(msg);
				throw new NotLoggedInException("Login failed, unknown reason");
			}
		} finally {
			// Clears the guard outside the lock and rebuilds the cookies, so later requests carry
			// the current token. A thread that returned early above never reaches this block.
			tokenAlreadyRefreshing = false;
			updateCookie();
		}
	}

	/**
	 * Posts the token request to the OAuth URL plus /token as a form body. The Uri builder is used
	 * only to encode the parameters, for example
	 * code=X&client_id=...&grant_type=authorization_code. A non-OK status goes to errorDetect(),
	 * which throws NotLoggedInException for 401; parse and IO failures return null.
	 */
	private OAuthTokenResponse getAccessToken(final String token, final String tokenName, final String grantType) throws ApiException {
		ConfigService config = SL.get(mContext, ConfigService.class);

		Builder uri = Uri.EMPTY.buildUpon();
		uri.appendQueryParameter(tokenName, token);
		uri.appendQueryParameter("client_id", config.getOAuthClientId());
		uri.appendQueryParameter("client_secret", config.getOAuthClientSecret());
		uri.appendQueryParameter("grant_type", grantType);
		uri.appendQueryParameter("redirect_uri", "nangutv://oauth");

		try {
            HttpURLConnection r = SimpleHTTP.makeRequest(config.getOAuthUrl() + "/token");
            r.setDoInput(true);
            r.setRequestMethod("POST");
			r.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            
            r.setUseCaches( false );
            r.setDoInput(true);
            
            // getEncodedQuery() gives the percent-encoded name=value pairs joined by &, ready to
            // use as the form body.
            String s = uri.build().getEncodedQuery();

            DataOutputStream wr = new DataOutputStream(r.getOutputStream ());
            wr.writeBytes(s);
			wr.flush();
			wr.close();
			
			HttpResult result = SimpleHTTP.openUrl(r);
			
			if (result.isOK()) {
				try {
					return mapper.readValue(result.getInputStream(), OAuthTokenResponse.class);
				} catch (JsonProcessingException e) {
					DebugLog.wtf("ServerApiService.getAccessToken - JSON parsing failed", e);
				} catch (IOException e) {
					DebugLog.e("ServerApiService.getAccessToken - IOException", e);
				}
			} else {
				errorDetect(result);
			}
		} catch (IOException ioException) {
			DebugLog.wtf("ServerApiService.getAccessToken() failed", ioException);
		}
		return null;
	}

	/**
	 * Looks up token details with a GET to tokeninfo. It returns null when parsing fails or when
	 * errorDetect() does not throw.
	 */
	public OAuthTokenInfoResponse getTokenInfo(String accessToken) throws ApiException {
		ConfigService config = SL.get(mContext, ConfigService.class);

		Builder uri = Uri.parse(config.getOAuthUrl()).buildUpon();
		uri.appendEncodedPath("tokeninfo");
		uri.appendQueryParameter("access_token", accessToken);

		HttpResult result = SimpleHTTP.openUrl(uri);
		if (result.isOK()) {
			try {
				return mapper.readValue(result.getInputStream(), OAuthTokenInfoResponse.class);
			} catch (JsonProcessingException e) {
				DebugLog.wtf("ServerApiService.getTokenInfo - JSON parsing failed", e);
			} catch (IOException e) {
				DebugLog.e("ServerApiService.getTokenInfo - IOException", e);
			}
		} else {
			errorDetect(result);
		}
		return null;
	}

	/**
	 * Maps a failed result to an exception or a UI message. Only 4xx bodies are parsed into
	 * ServerErrorResponse; for other statuses the status-message checks see an empty response.
	 * Checks run in order: not-modified, 404, unauthorized, the 403 variants, connection failure,
	 * the 464 timeshift error, 480, and finally ServerError for anything else. Not-modified, the
	 * 464 timeshift case and 480 return without throwing.
	 */
	private void errorDetect(HttpResult result) throws ApiException {
		if (result == null) {
			DebugLog.e("ServerApi - server error, no result");
			throw new ServerError();
		}
		if (!result.isOK()) {
			ServerErrorResponse response = new ServerErrorResponse();
			if (result.getResponseCode() >= 400 && result.getResponseCode() < 500) {
				response = getServerResponseObject(result);
			}
			DebugLog.d("ServerApiService.errorDetect() - response:" + response.toString());
			if (result.isNotModified()) {
				DebugLog.d("Memory|Cache", "ServerApi - item was not changed, cached data will be used");
			} else if (result.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
					DebugLog.i("ServerApi - entity not found");
					throw new NotFoundException();
			} else if (result.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED || (result.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN && ("auth-token.invalid".equals(response.statusMessage) || "unauthorized-mac".equals(response.statusMessage)))) {
				DebugLog.d("ServerApi - unauthorized access");
				throw new NotLoggedInException();
			} else if (result.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN && "country-not-permitted".equalsIgnoreCase(response.statusMessage)) {
				// The UI is notified through the global handler after 200 ms here and after 500 ms
				// in the other 403 branches; ForbiddenAccessException is thrown in each of them.
				SL.get(mContext, GlobalHandlerService.class).sendEmptyMessageDelayed(R.id.message_country_not_permitted, 200); // country forbidden
				throw new ForbiddenAccessException();
			} else if (result.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN && "devices-not-enabled".equalsIgnoreCase(response.statusMessage)) {
				SL.get(mContext, GlobalHandlerService.class).sendEmptyMessageDelayed(R.id.message_devices_not_enabled, 500); // device forbidden
				throw new ForbiddenAccessException();
			} else if (result.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
				SL.get(mContext, GlobalHandlerService.class).sendEmptyMessageDelayed(R.id.message_forbidden, 500); // unauthorized
				throw new ForbiddenAccessException();
			} else if (result.isConnectionFailed()) {
				throw new ConnectionFailedException();
			} else if (result.getResponseCode() == 464 && "timeshift.operation-error".equals(response.statusMessage) ) {
				// The date text is whatever lies between the first [ and the first ] of
				// errorMessage; for example, "limit [abc]" gives abc. It is converted and kept for
				// getDateSubscriptionTimeshiftLimit().
				String timeFromSubscription = response.errorMessage.substring(response.errorMessage.indexOf("[") + 1 , response.errorMessage.indexOf("]"));
				subscriptionTimeshiftDate = DateTimeUtil.convertPassedTimetoDate(mContext, timeFromSubscription);
				SL.get(mContext, GlobalHandlerService.class).sendEmptyMessageDelayed(R.id.message_subscription_timeshift_limit, 200); // timeshift limit reached
			} else if (result.getResponseCode() == 480) {
				// Sent immediately and without an exception, so execute() treats the call as
				// finished and returns resultObject.
				SL.get(mContext, GlobalHandlerService.class).sendEmptyMessage(R.id.message_application_incompatible_version);
			} else {
				DebugLog.e("ServerApi - server error " + result.getResponseCode());
				throw new ServerError(result.getResponseCode());
			}
		}
	}

	/**
	 * Last limit date parsed from a 464 timeshift error. It is empty until such an error occurs.
	 */
	private String subscriptionTimeshiftDate = "";

	public String getDateSubscriptionTimeshiftLimit() {
		return subscriptionTimeshiftDate;
	}

	/**
	 * Parses the error body. Any failure, including an empty or already read stream, yields an
	 * empty ServerErrorResponse instead of an exception.
	 */
	private ServerErrorResponse getServerResponseObject(HttpResult result) {
		ServerErrorResponse response;
		try {
			response = mapper.readValue(result.getInputStream(), ServerErrorResponse.class);
		} catch (Exception e) {
			DebugLog.w("ServerApiService.getServerResponseObject() - parse error response failed: " + e.getMessage());
			response = new ServerErrorResponse();
		}
		return response;
	}

	/**
	 * Template for one API call. A subclass builds and sends the request in executiveCode() and
	 * stores the parsed value in resultObject, which execute() returns.
	 */
	private abstract class ApiExecutor<D> {

		/**
		 * Must return the HttpResult it opened, so execute() can check its status.
		 */
		abstract HttpResult executiveCode() throws ApiException;

		/**
		 * Kept across retries. A value set by an earlier attempt stays unless a later attempt
		 * overwrites it.
		 */
		protected D resultObject;

		/**
		 * Up to three attempts share one counter. NotLoggedInException leads to reLogin(), and
		 * NotConfiguredExpcetion leads to reloading the subscription configuration, server
		 * configuration and cookies, each after a 50 ms pause. The third failure of either kind
		 * sends ACTION_ASK_FOR_DEVICE_PAIRING and throws NotLoggedInException. Other ApiExceptions
		 * pass through at once.
		 */
		public D execute() throws ApiException {
			int repeat = 3;
			do { 
				try {
					HttpResult result = executiveCode();
					if (result == null) {
						// A null result is reported as a generic ApiException and is not retried.
						throw new ApiException("Unknow API expception: result object is null");
					}
					if (result.isOK() == false) {
						// Non-OK results are checked here, so executiveCode() implementations need
						// not call errorDetect() themselves. When errorDetect() returns normally,
						// the loop ends and resultObject, which may still be null, is returned.
						errorDetect(result);
					}
					repeat = 0;
				} catch (NotLoggedInException e) {
					DebugLog.w("ServerApiService.execute(): Not loged in, force to relogin");
					// Trace: repeat starts at 3. The first failure makes it 2, then a refresh and
					// retry; the second makes it 1, then another retry; the third makes it 0 and
					// the call gives up.
					if (--repeat == 0) {
						DebugLog.wtf("ServerApiService.execute(): authorization has no effect");
						Message msg = new Message();
						msg.what = R.id.ACTION_ASK_FOR_DEVICE_PAIRING; // go to login
						msg.arg1 = 0;
						SL.get(mContext, GlobalHandlerService.class).sendMessage(msg);
						throw new NotLoggedInException("Login failed, unknown reason");
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e1) {
					}
					// reLogin() runs inside the catch block, so any exception it throws leaves
					// execute() at once instead of looping.
					reLogin();
				} catch (NotConfiguredExpcetion e) {
					DebugLog.w("ServerApiService.execute(): Not configured, force to reload");
					if (--repeat == 0) {
						DebugLog.wtf("ServerApiService.execute(): Still not configured, force relogin");

						Message msg = new Message();
						msg.what = R.id.ACTION_ASK_FOR_DEVICE_PAIRING; // go to login
						msg.arg1 = 0;
						SL.get(mContext, GlobalHandlerService.class).sendMessage(msg);
						throw new NotLoggedInException("Login failed, unknown reason");
					}
					
					try {
						Thread.sleep(50);
					} catch (InterruptedException e1) {
					}
					// Reload order is subscription configuration without channels, then server
					// configuration, then cookies. These nested calls run their own executors, and
					// their failures propagate out of this one.
					loadSubsribedConfigurationAndChannels(true);
					loadConfiguration();
					updateCookie();
				}
			} while (repeat > 0);
			return resultObject;
		}
	}

	/**
	 * appends multiple param of name "parameterName" with values "offers" to "uri"
	 * i.e. parameterName=value1 &parameterName=value2 &parameterName=value3 etc.
	 * @param uri
	 * @param parameterName
	 * @param offers
	 */
	private void appendMultipleParam(Builder uri, String parameterName, Collection<String> offers) {
		// Each value becomes a repeated parameter; offers [a, b] give offer=a&offer=b, and an
		// empty collection adds nothing.
		for (String offer : offers) {
			uri.appendQueryParameter(parameterName, offer );
		}
	}

	/**
	 * @see ServerApiService#appendMultipleParam(Builder,String,Collection)
	 * @param uri
	 * @param parameterName
	 * @param offers
	 */
	private void appendMultipleParam(Builder uri, String parameterName, String[] offers) {
		// Array variant with the same behaviour: one parameter per element, in array order.
		for (String offer : offers) {
			uri.appendQueryParameter(parameterName, offer );
		}
	}

		
}
