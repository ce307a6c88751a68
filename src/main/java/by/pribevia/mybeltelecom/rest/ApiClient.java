/*
 * Declares the HTTP endpoints of the app's backend for Retrofit: each method pairs an HTTP verb
 * with a path relative to the base URL and returns an unstarted Call that the caller runs with
 * execute or enqueue. Path parameters fill the braced segments, Query parameters are appended to
 * the URL, and a Body object is serialized into the request. Typed results are parsed into model
 * classes, while ResponseBody results hand the raw payload to the caller, who must read and close
 * it. Several routes are shared by more than one method, which differ only in body type, query
 * parameters or how the reply is parsed.
 */
package by.pribevia.mybeltelecom.rest;

import by.pribevia.mybeltelecom.rest.models.ApplicationOptionPush;
import by.pribevia.mybeltelecom.rest.models.ApplicationOptions;
import by.pribevia.mybeltelecom.rest.models.ApplicationTicket;
import by.pribevia.mybeltelecom.rest.models.CategoryApi;
import by.pribevia.mybeltelecom.rest.models.Contract;
import by.pribevia.mybeltelecom.rest.models.DelayedData;
import by.pribevia.mybeltelecom.rest.models.Feed;
import by.pribevia.mybeltelecom.rest.models.response.NewsDetailsResponse;
import by.pribevia.mybeltelecom.rest.models.NewsItem;
import by.pribevia.mybeltelecom.rest.models.PaymentItem;
import by.pribevia.mybeltelecom.rest.models.PromisePayDetail;
import by.pribevia.mybeltelecom.rest.models.ServiceCenterItem;
import by.pribevia.mybeltelecom.rest.models.SmsPhoneCodeOptionRequest;
import by.pribevia.mybeltelecom.rest.models.SmsPhoneOptionRequest;
import by.pribevia.mybeltelecom.rest.models.Stock;
import by.pribevia.mybeltelecom.rest.models.Tariff;
import by.pribevia.mybeltelecom.rest.models.Ticket;
import by.pribevia.mybeltelecom.rest.models.UpdateServiceRequest;
import by.pribevia.mybeltelecom.rest.models.User;
import by.pribevia.mybeltelecom.rest.models.requests.AddAccountRequest;
import by.pribevia.mybeltelecom.rest.models.requests.AddContractByPhone;
import by.pribevia.mybeltelecom.rest.models.requests.AddContractByPhoneConfirm;
import by.pribevia.mybeltelecom.rest.models.requests.AddNewServiceRequest;
import by.pribevia.mybeltelecom.rest.models.requests.AddNewServiceSmartZala;
import by.pribevia.mybeltelecom.rest.models.requests.AddOptions;
import by.pribevia.mybeltelecom.rest.models.requests.AddOptionsCctv;
import by.pribevia.mybeltelecom.rest.models.requests.AnswerRequest;
import by.pribevia.mybeltelecom.rest.models.requests.AvailableServicesKeyRequest;
import by.pribevia.mybeltelecom.rest.models.requests.BillDetailsRequest;
import by.pribevia.mybeltelecom.rest.models.requests.CaptchaRequest;
import by.pribevia.mybeltelecom.rest.models.requests.CardExpressPaymentRequest;
import by.pribevia.mybeltelecom.rest.models.requests.CardPayment;
import by.pribevia.mybeltelecom.rest.models.requests.ChangeContractPwd;
import by.pribevia.mybeltelecom.rest.models.requests.ChangePhoneConfirmRequest;
import by.pribevia.mybeltelecom.rest.models.requests.ChangePhoneRequest;
import by.pribevia.mybeltelecom.rest.models.requests.ChangeTariffRequest;
import by.pribevia.mybeltelecom.rest.models.requests.CheckPhoneRequest;
import by.pribevia.mybeltelecom.rest.models.requests.ConfirmPhoneRequest;
import by.pribevia.mybeltelecom.rest.models.requests.CreateTicketMetalRequest;
import by.pribevia.mybeltelecom.rest.models.requests.CreateTicketRequest;
import by.pribevia.mybeltelecom.rest.models.requests.DelayedOptionRequest;
import by.pribevia.mybeltelecom.rest.models.requests.ExtraTariffs;
import by.pribevia.mybeltelecom.rest.models.requests.FARequest;
import by.pribevia.mybeltelecom.rest.models.requests.FARequestConfirm;
import by.pribevia.mybeltelecom.rest.models.requests.FcmRequest;
import by.pribevia.mybeltelecom.rest.models.requests.ForgotCheckCodePhoneRequest;
import by.pribevia.mybeltelecom.rest.models.requests.ForgotNewPwdRequest;
import by.pribevia.mybeltelecom.rest.models.requests.LoginRequest;
import by.pribevia.mybeltelecom.rest.models.requests.LogoutRequest;
import by.pribevia.mybeltelecom.rest.models.requests.PromisePaymentRequest;
import by.pribevia.mybeltelecom.rest.models.requests.PushMessagesRequest;
import by.pribevia.mybeltelecom.rest.models.requests.PwdContract;
import by.pribevia.mybeltelecom.rest.models.requests.RegistrationRequest;
import by.pribevia.mybeltelecom.rest.models.requests.RenameContractRequest;
import by.pribevia.mybeltelecom.rest.models.requests.ReorderContractRequest;
import by.pribevia.mybeltelecom.rest.models.requests.SendEmailRequest;
import by.pribevia.mybeltelecom.rest.models.requests.SurveyAnswerRequest;
import by.pribevia.mybeltelecom.rest.models.requests.TestSmsRequest;
import by.pribevia.mybeltelecom.rest.models.requests.UpdatePwdRequest;
import by.pribevia.mybeltelecom.rest.models.requests.UserLang;
import by.pribevia.mybeltelecom.rest.models.response.AnswerResponse;
import by.pribevia.mybeltelecom.rest.models.response.ApplicationTicketPayment;
import by.pribevia.mybeltelecom.rest.models.response.CaptchaResponse;
import by.pribevia.mybeltelecom.rest.models.response.CheckPhoneResponse;
import by.pribevia.mybeltelecom.rest.models.response.CodeForgotResponse;
import by.pribevia.mybeltelecom.rest.models.response.CodeResponse;
import by.pribevia.mybeltelecom.rest.models.response.ConfirmCodeResponse;
import by.pribevia.mybeltelecom.rest.models.response.ContractDetailsResponse;
import by.pribevia.mybeltelecom.rest.models.response.EventPaymentCardResponse;
import by.pribevia.mybeltelecom.rest.models.response.ExtraService;
import by.pribevia.mybeltelecom.rest.models.response.FAResponse;
import by.pribevia.mybeltelecom.rest.models.response.ForgotSetNewPwdResponse;
import by.pribevia.mybeltelecom.rest.models.response.LinkWotResponse;
import by.pribevia.mybeltelecom.rest.models.response.LoginResponse;
import by.pribevia.mybeltelecom.rest.models.response.ModelCity;
import by.pribevia.mybeltelecom.rest.models.response.ModelDistrict;
import by.pribevia.mybeltelecom.rest.models.response.ModelHouse;
import by.pribevia.mybeltelecom.rest.models.response.ModelRegion;
import by.pribevia.mybeltelecom.rest.models.response.ModelStreet;
import by.pribevia.mybeltelecom.rest.models.response.Notifications;
import by.pribevia.mybeltelecom.rest.models.response.PaginationResponse;
import by.pribevia.mybeltelecom.rest.models.response.PaymentDataResponse;
import by.pribevia.mybeltelecom.rest.models.response.RegistrationResponse;
import by.pribevia.mybeltelecom.rest.models.response.SmsOptionResponse;
import by.pribevia.mybeltelecom.rest.models.response.StatusResponse;
import by.pribevia.mybeltelecom.rest.models.response.TermsResponse;
import by.pribevia.mybeltelecom.rest.models.response.VersionResponse;
import by.pribevia.mybeltelecom.rest.models.response.statistics.StatisticResponse;
import by.pribevia.mybeltelecom.rest.models.response.statistics.StatisticResponseByKey;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Retrofit builds the implementation at runtime from these annotations. A Call returned by any
 * method can be executed only once, so retries need call.clone().
 */
public interface ApiClient {
    /**
     * The typed result is parsed only for a success status; on an error status body() is null and
     * the payload is left in errorBody().
     */
    @POST("oauth/token")
    Call<LoginResponse> login(@Body LoginRequest loginRequest);

    @POST("auth/register")
    Call<RegistrationResponse> registration(@Body RegistrationRequest registrationRequest);

    /**
     * The literal segment self is sent where other user routes take an id.
     */
    @GET("users/self")
    Call<User> getSelfUserData();

    /**
     * Four methods PUT to users/{id}: this one, updateUser, enablePushMessages and updateUserPwd.
     * Only the body type differs, and that type decides which JSON is sent. The reply is parsed as
     * User, RegistrationResponse or left raw, depending on the method.
     */
    @PUT("users/{id}")
    Call<User> putUserData(@Path("id") String id, @Body UserLang user);

    @PUT("users/{id}")
    Call<RegistrationResponse> updateUser(@Path("id") String id, @Body User user);

    /**
     * Reuses the users/self path with a PUT, and leaves the reply unparsed.
     */
    @PUT("users/self")
    Call<ResponseBody> sendEmailAgain(@Body SendEmailRequest registrationRequest);

    @POST("auth/confirm-phone")
    Call<ConfirmCodeResponse> confirmPhone(@Body ConfirmPhoneRequest confirmPhoneRequest);

    @POST("auth/check-phone")
    Call<CheckPhoneResponse> checkPhone(@Body CheckPhoneRequest checkPhoneRequest);

    /**
     * Path values are URL-encoded before substitution, so an id of a/b is sent as a%2Fb and stays
     * a single segment.
     */
    @DELETE("delayed-actions/{id}")
    Call<StatusResponse> deleteDelayedAction(@Path("id") String id);

    /**
     * A primitive page is always sent, so getContracts(2) requests contracts?page=2, and 0 is sent
     * as page=0 rather than omitted.
     */
    @GET("contracts")
    Call<PaginationResponse<Contract>> getContracts(@Query("page") int page);

    /**
     * Same request as getContracts, but the body is returned raw instead of being parsed into a
     * PaginationResponse.
     */
    @GET("contracts")
    Call<ResponseBody> getContractsTest(@Query("page") int page);

    @GET("contract-widget")
    Call<PaginationResponse<Contract>> getContractsWidget(@Query("page") int page);

    /**
     * Each map entry becomes one query parameter, with its value turned into text. A HashMap gives
     * no fixed order, so the parameters may appear in any order. Retrofit rejects a null map, a
     * null key or a null value when the call is built.
     */
    @GET("hot-spots")
    Call<ArrayList<HotSpot>> getHotSpot(@QueryMap HashMap<String, Object> searchRequest);

    @GET("stock")
    Call<Stock> getStock();

    /**
     * No body is declared, so the POST goes out with an empty body; only the contract id in the
     * path selects what is refreshed.
     */
    @POST("contracts/{id}/refresh-balance")
    Call<StatusResponse> forceUpdateBalance(@Path("id") String id);

    /**
     * Three paged ticket lists share this shape and differ only in path: all tickets,
     * tickets/active and tickets/archive.
     */
    @GET("tickets")
    Call<PaginationResponse<Ticket>> getTicket(@Query("page") int page);

    @GET("tickets/active")
    Call<PaginationResponse<Ticket>> getTicketActive(@Query("page") int page);

    @GET("tickets/archive")
    Call<PaginationResponse<Ticket>> getTicketArchive(@Query("page") int page);

    @GET("tickets/{id}")
    Call<Ticket> getTicketDetails(@Path("id") String id);

    @GET("users/log-entries")
    Call<PaginationResponse<Feed>> getFeed(@Query("page") int page);

    /**
     * Each list element is sent as a repeated parameter, e.g. ["a","b"] gives
     * region_tags[]=a&region_tags[]=b. A null list omits the parameter and an empty list adds
     * nothing. stock is a primitive, so it is always sent as true or false.
     */
    @GET("news")
    Call<PaginationResponse<NewsItem>> getNews(@Query("page") int page,
                                               @Query(value = "region_tags[]") ArrayList<String> regionTags,
                                               @Query(value = "stock") boolean isCommercialOffer
    );

    /**
     * Adds types_tags[], expanded the same way as region_tags[]. The shorter overload simply never
     * sends types_tags[].
     */
    @GET("news")
    Call<PaginationResponse<NewsItem>> getNews(@Query("page") int page,
                                               @Query(value = "region_tags[]") ArrayList<String> regionTags,
                                               @Query(value = "types_tags[]") ArrayList<String> typesTags,
                                               @Query(value = "stock") boolean isCommercialOffer
    );

    @GET("news/{id}")
    Call<NewsDetailsResponse> getNewsDetails(@Path("id") String id);

    @GET("notifications")
    Call<Notifications> getNotifications();

    @GET("ticket/categories")
    Call<ArrayList<CategoryApi>> getTicketCategories();

    /**
     * Shares GET contracts/{id} with getContractDetails and getContractDetailsTest, but adds
     * order_number and parses the reply as PaymentDataResponse. A null uid leaves order_number
     * out.
     */
    @GET("contracts/{id}")
    Call<PaymentDataResponse> getPaymentDetails(@Path("id") String id,
                                                @Query("order_number") String uid);

    @PUT("contracts/{id}")
    Call<StatusResponse> sendPassword(@Path("id") String id, @Body PwdContract pwdContract);

    @POST("contracts/{id}/register-payment/topup-card")
    Call<ResponseBody> expressPayment(@Path("id") String contractId,
                                      @Body CardExpressPaymentRequest cardExpressPaymentRequest);

    @POST("logout")
    Call<ResponseBody> logout(@Body LogoutRequest logoutRequest);

    @PUT("users/{id}")
    Call<ResponseBody> enablePushMessages(@Path("id") String id, @Body PushMessagesRequest pushMessagesRequest);

    /**
     * The reply body is parsed as a single number, not as an object.
     */
    @POST("integration-bus/push/sms-test")
    Call<Integer> sendSmsTest(@Body TestSmsRequest smsTestRequest);

    @POST("change-phone-request")
    Call<StatusResponse> changePhone(@Body ChangePhoneRequest request);

    @POST("change-phone-confirm")
    Call<RegistrationResponse> changePhoneConfirm(@Body ChangePhoneConfirmRequest request);

    /**
     * Shares POST auth/forgot with forgotViaCaptcha, which sends a CaptchaRequest instead and
     * parses the reply as CodeForgotResponse.
     */
    @POST("auth/forgot")
    Call<StatusResponse> forgotPwd(@Body CheckPhoneRequest checkPhoneRequest);

    @GET("contracts/{id}")
    Call<ContractDetailsResponse> getContractDetails(@Path("id") String id);

    /**
     * Same request as getContractDetails, with the reply left unparsed.
     */
    @GET("contracts/{id}")
    Call<ResponseBody> getContractDetailsTest(@Path("id") String id);

    /**
     * Despite its name, the int argument is sent as the page query parameter.
     */
    @GET("delayed-actions")
    Call<PaginationResponse<DelayedData>> getDelayedActionsForUser(@Query("page") int id);

    /**
     * Returned as an untyped JSON tree, so callers look up keys themselves and get null for a key
     * that is absent.
     */
    @GET("dictionaries")
    Call<JsonObject> getDictionaries();

    @POST("contracts/{id}/fetch-bill-details")
    Call<ResponseBody> fetchBillDetails(@Path("id") String id, @Body BillDetailsRequest body);

    /**
     * For example, ids 7 and 12 with version 2 produce
     * contracts/7/applications/12/fetch-traffic-details?v=2&period=…&send_to_email=…. The
     * primitive flag is always appended, even when it is false.
     */
    @POST("contracts/{id}/applications/{id2}/fetch-traffic-details")
    Call<StatisticResponse> fetchTrafficDetails(@Path("id") String id,
                                                @Path("id2") String applicationId,
                                                @Query("v") int version,
                                                @Query("period") String period,
                                                @Query("send_to_email") boolean send_to_email);

    /**
     * Same route without send_to_email, so that parameter is absent rather than false. A null
     * period is omitted as well.
     */
    @POST("contracts/{id}/applications/{id2}/fetch-traffic-details")
    Call<StatisticResponse> fetchTrafficDetails(@Path("id") String id,
                                                @Path("id2") String applicationId,
                                                @Query("v") int version,
                                                @Query("period") String period);

    /**
     * Same route again, but usage-details-key replaces period and the reply is parsed as
     * StatisticResponseByKey.
     */
    @POST("contracts/{id}/applications/{id2}/fetch-traffic-details")
    Call<StatisticResponseByKey> fetchTrafficDetailsByKey(@Path("id") String id,
                                                          @Path("id2") String applicationId,
                                                          @Query("v") int version,
                                                          @Query("usage-details-key") String usageDetailsKey);

    /**
     * DELETE and POST on the same surveys/{id} path; only the POST carries the answers body.
     */
    @DELETE("surveys/{id}")
    Call<ResponseBody> declineSurvey(@Path("id") String id);

    @POST("surveys/{id}")
    Call<ResponseBody> sendAnswersForSurvey(@Path("id") String id,
                                            @Body SurveyAnswerRequest body);

    @GET("applications/{id}")
    Call<ResponseBody> getApplicationDetails(@Path("id") String id);

    @GET("contracts/{id}/payments/promised")
    Call<ArrayList<PromisePayDetail>> promisePaymentsDetails(@Path("id") String id);

    @GET("contracts/{id}/applications")
    Call<ResponseBody> getContractApplications(@Path("id") String id);

    @GET("users/self/payments/proceeded")
    Call<PaginationResponse<PaymentItem>> getPaymentHistoryProceeded(@Query("page") int page);

    @GET("users/self/payments/proceeded")
    Call<PaginationResponse<PaymentItem>> getPaymentHistoryProceededByContractId(
            @Query("contract_id") int contractId, @Query("page") int page);

    /**
     * The boxed start_sync lets three states through: null omits the parameter, while true or
     * false is sent. The POST has no body, so everything travels in the path and query.
     */
    @POST("contracts/{id}/payments/proceeded-delayed")
    Call<PaginationResponse<PaymentItem>> getPaymentHistoryProceededDelayed(@Path("id") String id,
                                                                            @Query("page") int page,
                                                            @Query("start_sync") Boolean start_sync);

    @GET("users/self/payments/promised")
    Call<ResponseBody> getPaymentHistoryPromised();

    @POST("contracts")
    Call<StatusResponse> addContracts(@Body AddAccountRequest account);

    @POST("contracts/store-by-phone")
    Call<StatusResponse> addContractsByPhone(@Body AddContractByPhone account);

    @POST("contracts/store-by-phone/confirm")
    Call<StatusResponse> addContractsByPhoneConfirm(@Body AddContractByPhoneConfirm account);

    @DELETE("contracts/{id}")
    Call<ResponseBody> deleteContracts(@Path("id") String id);

    /**
     * The PUT routes on 2fa/sms and 2fa/email take a FARequest. Their POST …/confirm routes take a
     * FARequestConfirm. All four replies are parsed as FAResponse.
     */
    @PUT("2fa/sms")
    Call<FAResponse> enable2FASms(@Body FARequest request);

    @POST("2fa/sms/confirm")
    Call<FAResponse> disable2FASmsConfirm(@Body FARequestConfirm request);

    @POST("2fa/email/confirm")
    Call<FAResponse> disable2FAEmailConfirm(@Body FARequestConfirm request);

    @PUT("2fa/email")
    Call<FAResponse> enable2FAEmail(@Body FARequest request);

    /**
     * Both createTicket and createTicketMetal POST to tickets, so the body type alone decides what
     * the server receives.
     */
    @POST("tickets")
    Call<ResponseBody> createTicket(@Body CreateTicketRequest createTicketRequest);

    @POST("tickets")
    Call<ResponseBody> createTicketMetal(@Body CreateTicketMetalRequest createTicketRequest);

    @POST("ticket/{id}/answer")
    Call<AnswerResponse> createAnswer(@Path("id") String id, @Body AnswerRequest answerRequest);

    @POST("phone-verification")
    Call<SmsOptionResponse> phoneVerification(@Body SmsPhoneOptionRequest smsPhoneOptionRequest);

    @POST("phone-verification/{id}")
    Call<SmsOptionResponse> phoneCodeVerification(@Path("id") String id,
                                                  @Body SmsPhoneCodeOptionRequest smsPhoneCodeOptionRequest
    );

    @GET("tickets/applications")
    Call<ArrayList<ApplicationTicket>> getTicketApplications();

    /**
     * Same path as getTicketApplications. Because flag is primitive, payments=false is still sent,
     * unlike the first method, which sends no parameter at all.
     */
    @GET("tickets/applications")
    Call<ArrayList<ApplicationTicketPayment>> getTicketApplicationsPayments(@Query("payments") boolean flag);

    @PUT("contracts/{id}/applications/{id2}")
    Call<StatusResponse> changeTariffForApplication(@Path("id") String id,
                                                    @Path("id2") String id2,
                                                    @Body ChangeTariffRequest changeTariffRequest);

    /**
     * The whole target comes from the argument at call time: an absolute URL replaces the base
     * URL, and a relative one is resolved against it.
     */
    @GET
    Call<ResponseBody> getTimeoutTest(@Url String url);

    @GET("force-update-check")
    Call<VersionResponse> getVersion(@Query("v") String id);

    /**
     * The route ends with a slash, so its request path differs from changeTariffForApplication's
     * by that trailing slash.
     */
    @PUT("contracts/{id}/applications/{id2}/")
    Call<ResponseBody> changeContractPwd(@Path("id") String id,
                                         @Path("id2") String id2,
                                         @Body ChangeContractPwd changeContractPwdRequest);

    @POST("contracts/{id}/add-name")
    Call<StatusResponse> changeContractName(@Path("id") String id, @Body RenameContractRequest renameContractRequest);

    @POST("auth/forgot/check")
    Call<StatusResponse> forgotCheck(@Body ForgotCheckCodePhoneRequest forgotCheckCodePhoneRequest);

    @POST("auth/forgot/confirm")
    Call<ForgotSetNewPwdResponse> forgotConfirmNewPwd(@Body ForgotNewPwdRequest forgotNewPwdRequest);

    @PUT("users/{id}")
    Call<RegistrationResponse> updateUserPwd(@Path("id") String id, @Body UpdatePwdRequest updatePwdRequest);

    /**
     * Like other bodiless POSTs here, it sends an empty body; the two path ids carry the whole
     * request.
     */
    @POST("contracts/{id}/applications/{id2}/unblock")
    Call<StatusResponse> unblockApplication(@Path("id") String id, @Path("id2") String id2);

    @GET("contracts/{id}/applications/{id2}/services")
    Call<ArrayList<ApplicationOptions>> getApplicationDetailsOptions(@Path("id") String id,
                                                                     @Path("id2") String id2);

    @GET("contracts/{id}/extra-service/")
    Call<ArrayList<ExtraService>> getExtraService(@Path("id") String id);

    @POST("contracts/{id}/applications/{id2}/fetch-available-services")
    Call<StatusResponse> getAvailableOptionsForApplication(@Path("id") String id,
                                                           @Path("id2") String id2);

    /**
     * Parsed into a LinkedHashMap, so entries keep the key order of the JSON object in the reply.
     */
    @POST("services/fetch-by-ids")
    Call<LinkedHashMap<String, ArrayList<ApplicationOptionPush>>> getAvailableOptionsForApplicationByKey(
            @Body AvailableServicesKeyRequest availableServicesKeyRequest);

    /**
     * enableOption and enableOptionCctv post to the same add-service route with different body
     * types, and remove-service reuses AddOptions.
     */
    @POST("contracts/{id}/applications/{id2}/add-service")
    Call<ResponseBody> enableOption(@Path("id") String id, @Path("id2") String id2,
                                    @Body AddOptions addOptions);

    @POST("contracts/{id}/applications/{id2}/add-service")
    Call<ResponseBody> enableOptionCctv(@Path("id") String id, @Path("id2") String id2,
                                        @Body AddOptionsCctv addOptions);

    @POST("contracts/{id}/applications/{id2}/remove-service")
    Call<ResponseBody> disableOption(@Path("id") String id, @Path("id2") String id2,
                                     @Body AddOptions addOptions);

    @POST("delayed-actions")
    Call<StatusResponse> delayedAction(@Body DelayedOptionRequest addOptions);

    /**
     * Three independent path segments are filled in order: id, then id2, then id3. Each is encoded
     * separately.
     */
    @PUT("contracts/{id}/applications/{id2}/update-service/{id3}")
    Call<ResponseBody> updateService(@Path("id") String id, @Path("id2") String id2,
                                     @Path("id3") String id3, @Body UpdateServiceRequest updateServiceRequest);

    @POST("contract/connect-anon-smart-zala")
    Call<StatusResponse> addNewServiceSmartZala(@Body AddNewServiceSmartZala addNewServiceSmartZala);

    /**
     * Overloads with this name hit two different endpoints: tariff-groups with no parameters, and
     * tariffs with a group id and a corporate flag.
     */
    @GET("tariff-groups")
    Call<ArrayList<TariffGroup>> getTariffsGroup();

    @GET("tariffs")
    Call<ArrayList<Tariff>> getTariffsGroup(
            @Query("tariff_group") int tariff_group,
            @Query("is_corporate") boolean is_corporate);

    /**
     * Adds order to the tariffs query. As with all the primitive parameters here, false and 0 are
     * sent explicitly rather than omitted.
     */
    @GET("tariffs")
    Call<ArrayList<Tariff>> getTariffsGroupOrder(
            @Query("tariff_group") int tariff_group,
            @Query("is_corporate") boolean is_corporate,
            @Query("order") boolean order
            );

    /**
     * The csa routes form an address lookup chain: regions, then districts by region_id, cities by
     * region_id and district_id, streets by city_id and houses by street_id. Every id is an int,
     * so it is always sent.
     */
    @GET("csa/regions")
    Call<ArrayList<ModelRegion>> getRegions();

    /**
     * For example, getCities(3, 0) requests csa/cities?region_id=3&district_id=0; a zero is sent
     * as a value, not dropped.
     */
    @GET("csa/cities")
    Call<ArrayList<ModelCity>> getCities(@Query("region_id") int region_id,
                                         @Query("district_id") int district_id);

    @GET("csa/districts")
    Call<ArrayList<ModelDistrict>> getDistricts(
            @Query("region_id") int region_id
    );

    @GET("csa/streets")
    Call<ArrayList<ModelStreet>> getStreets(@Query("city_id") int city_id);

    @GET("csa/houses")
    Call<ArrayList<ModelHouse>> getHouses(@Query("street_id") int street_id);

    @POST("orders")
    Call<StatusResponse> addNewService(@Body AddNewServiceRequest addNewServiceRequest);

    /**
     * Same body as addNewService; only the orders/guest path differs.
     */
    @POST("orders/guest")
    Call<StatusResponse> addNewServiceGuest(@Body AddNewServiceRequest addNewServiceRequest);

    @POST("contracts/reorder")
    Call<ResponseBody> updateOrderSequence(@Body ReorderContractRequest contractRequest);

    /**
     * Although named orderId, the argument fills the {id} segment of contracts/{id}, as it does in
     * registerPromisePayment.
     */
    @POST("contracts/{id}/place-assist-order")
    Call<EventPaymentCardResponse> paymentCard(@Path("id") String orderId, @Body CardPayment card);

    @POST("contracts/{id}/register-payment/promised")
    Call<ResponseBody> registerPromisePayment(@Path("id") String orderId, @Body PromisePaymentRequest promiseRequest);

    @GET("service-centers")
    Call<ArrayList<ServiceCenterItem>> serviceCenters();

    /**
     * The user and guest routes take the same FcmRequest body; only the path differs.
     */
    @POST("device-user")
    Call<ResponseBody> sendTokenUser(@Body FcmRequest fcmRequest);

    @POST("device-guest")
    Call<ResponseBody> sendTokenGuest(@Body FcmRequest fcmRequest);

    /**
     * Takes the same CheckPhoneRequest body as checkPhone and forgotPwd, but posts it to captcha.
     */
    @POST("captcha")
    Call<CaptchaResponse> getCaptcha(@Body CheckPhoneRequest checkPhoneRequest);

    @POST("auth/register/check")
    Call<CodeResponse> registerViaCaptcha(@Body CaptchaRequest captchaRequest);

    @POST("auth/forgot")
    Call<CodeForgotResponse> forgotViaCaptcha(@Body CaptchaRequest captchaRequest);

    @GET("terms/{id}")
    Call<TermsResponse> getTerms(@Path("id") String id);

    @GET("contracts/{id}/applications/{id2}/wot-token")
    Call<LinkWotResponse> getWotToken(@Path("id") String id, @Path("id2") String id2);

    /**
     * Two path ids pick the contract and the extra service, and the ExtraTariffs body is posted to
     * them.
     */
    @POST("contracts/{id}/extra-service/{id2}")
    Call<StatusResponse> addExtraService(@Path("id") String orderId, @Path("id2") String extraServiceId,
                                     @Body ExtraTariffs extraServiceRequest);
}
