/*
 * Builds HTTP requests with a JSON body for payment, EMI, notification, receipt, RKI and file
 * services, and runs four of those calls itself. Each factory creates an HttpRequest for a URL,
 * sets the JSON content type, serializes a payload through ObjectMapperUtil and, when bytes come
 * back, attaches them as a single ByteArrayEntity. Most payloads are first wrapped by buildRequest
 * in a Request envelope that adds the stored token and user reference. The send methods execute
 * the request and turn status 200 or 500 into a response object, throwing ServiceCallException for
 * any other status.
 */
package unnamed;

import android.content.Context;

import com.pnsol.sdk.exception.ServiceCallException;
import com.pnsol.sdk.interfaces.PaymentTransactionConstants;

import com.pnsol.sdk.util.ObjectMapperUtil;
import com.pnsol.sdk.util.SharedPreferenceDataUtil;
import com.pnsol.sdk.util.UtilManager;
import com.pnsol.sdk.vo.BaseVO;
import com.pnsol.sdk.vo.CFGFilesVO;
import com.pnsol.sdk.vo.FileRequestVO;
import com.pnsol.sdk.vo.RKI_Checkvo;
import com.pnsol.sdk.vo.RkiVO;
import com.pnsol.sdk.vo.request.AckTransaction;
import com.pnsol.sdk.vo.request.AcquirerBin;
import com.pnsol.sdk.vo.request.EMI;
import com.pnsol.sdk.vo.request.EMITransaction;
import com.pnsol.sdk.vo.request.FallbackTransaction;
import com.pnsol.sdk.vo.request.Login;
import com.pnsol.sdk.vo.request.NotifyRequest;
import com.pnsol.sdk.vo.request.PinCheck;
import com.pnsol.sdk.vo.request.Request;
import com.pnsol.sdk.vo.request.Source;
import com.pnsol.sdk.vo.request.Transaction;
import com.pnsol.sdk.vo.response.EMITransactionResponse;
import com.pnsol.sdk.vo.response.NotifyResponse;
import com.pnsol.sdk.vo.response.Response;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Payment Requests.
 */
public class PaymentRequests implements PaymentTransactionConstants, LogAppender {
    /**
     * Shared by the static methods below. Each call passes a frame from the current thread's stack
     * trace together with a URL or a message, so each log line is tied to the method that built or
     * sent the request.
     */
    private static CallLogger LOGGER = new FileLogger(PaymentRequests.class);
    /**
     * Each factory sets this pair as its only header, since every body attached here is JSON
     * produced by ObjectMapperUtil.
     */
    public static final String JSON_CONTENT_TYPE = "application/json";
    public static final String CONTENT_TYPE_HEADER = "Content-Type";


    /**
     * Serializes the Login object as is, with no Request envelope and so no token or user
     * reference. The request is returned unexecuted, and the caller decides when to send it. A
     * serialization error surfaces as ServiceCallException from ObjectMapperUtil.
     */
    public static HttpRequest createLoginRequest(Context context, String url, Login loginRequest) throws ServiceCallException {

        new SharedPreferenceDataUtil(context);

        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(loginRequest);
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);
        // A null byte array leaves the request without an entity, but it is still returned, so the
        // caller gets a header-only request rather than an error. The same guard recurs in every
        // factory below.
        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<HttpEntity>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }

    /**
     * Replaces the transaction's source with a new Source holding the stored transaction source,
     * then sends it inside the envelope. Unlike createSaleRequest, it leaves the user and merchant
     * ids as the caller set them. The caller's Transaction is changed in place.
     */
    public static HttpRequest createTransactionRequest(Context context, String url, Transaction data) throws ServiceCallException {

        SharedPreferenceDataUtil sharedPreferenceData = new SharedPreferenceDataUtil(context);
        Source source = new Source();
        source.setTxnSource(sharedPreferenceData.getTxnSource());
        data.setSource(source);

        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        // buildRequest reads the token and user reference from the same preference store, so they
        // reflect whichever login is current at the moment this runs.
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(sharedPreferenceData, data));
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<HttpEntity>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }

    /**
     * Sends the envelope alone. Data is null, so the body carries just the token and user
     * reference that buildRequest looks up.
     */
    public static HttpRequest createBaseRequest(Context context, String url) throws ServiceCallException {

        SharedPreferenceDataUtil sharedPreferenceData = new SharedPreferenceDataUtil(context);
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(sharedPreferenceData, null));
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<HttpEntity>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }

    /**
     * Stamps the caller's Transaction with the current user id, merchant id and transaction source
     * before wrapping it, so these fields come from the stored session and not from the caller.
     * The initiation message is logged before preferences are read, and the URL is logged after
     * serialization.
     */
    public static HttpRequest createSaleRequest(Context context, String url, Transaction data) throws ServiceCallException {
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], null, " Sale/Cash@Pos/PreAuth Transaction Initiated", "Transaction");

        SharedPreferenceDataUtil sharedPreferenceData = new SharedPreferenceDataUtil(context);
        // The current login id is resolved to a user id. buildRequest repeats the same lookup for
        // the envelope's user reference, so both values match as long as the login does not change
        // between the two reads.
        data.setUserId(sharedPreferenceData.getUserIdByEmailOrMobileNo(sharedPreferenceData.getCurrentUserLoginId()));
        data.setMerchantId(sharedPreferenceData.getMerchantId());
        Source source = new Source();
        source.setTxnSource(sharedPreferenceData.getTxnSource());
        data.setSource(source);
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(sharedPreferenceData, data));
        // The URL is logged only after serialization succeeds. A ServiceCallException thrown above
        // skips this line.
        LOGGER.logEntry(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<HttpEntity>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }

    /**
     * Posts a two-element JSON array instead of a single object: the enveloped transaction first,
     * then the EMI object, which sits outside the envelope and so carries no token of its own.
     */
    @Deprecated
    public static HttpRequest createEmiListRequest(Context context, String url, Transaction transaction, EMI emi) throws ServiceCallException {
        SharedPreferenceDataUtil sharedPreferenceData = new SharedPreferenceDataUtil(context);
        transaction.setUserId(sharedPreferenceData.getUserIdByEmailOrMobileNo(sharedPreferenceData.getCurrentUserLoginId()));
        transaction.setMerchantId(sharedPreferenceData.getMerchantId());
        Source source = new Source();
        source.setTxnSource(sharedPreferenceData.getTxnSource());
        // The Source is replaced, not merged, so any source the caller had set on the transaction
        // is lost.
        transaction.setSource(source);
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        // The raw ArrayList lets two unrelated types share one list. Insertion order fixes the
        // array: index 0 holds the envelope and index 1 the EMI object.
        ArrayList list = new ArrayList<>();
        list.add(buildRequest(sharedPreferenceData, transaction));
        list.add(emi);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(list);
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<HttpEntity>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }

    /**
     * The argument order here is (context, data, url), which differs from createSaleRequest's
     * (context, url, data). User and merchant ids are overwritten from the session, but no Source
     * is set, so the transaction keeps whatever source the caller gave it.
     */
    public static HttpRequest createChipTransactionRequest(Context context, Transaction data, String url) throws ServiceCallException {
        LOGGER.logEntry(Thread.currentThread().getStackTrace()[2], null, " Chip Transaction Initiated", "Transaction");

        SharedPreferenceDataUtil sharedPreferenceData = new SharedPreferenceDataUtil(context);
        data.setUserId(sharedPreferenceData.getUserIdByEmailOrMobileNo(sharedPreferenceData.getCurrentUserLoginId()));
        data.setMerchantId(sharedPreferenceData.getMerchantId());
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(sharedPreferenceData, data));
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<HttpEntity>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }


    /**
     * Wraps the PinCheck unchanged in the envelope. Nothing on it is filled from preferences, so
     * the caller supplies every field.
     */
    public static HttpRequest createPinPromptRequest(Context context, PinCheck data, String url) throws ServiceCallException {
        LOGGER.logEntry(Thread.currentThread().getStackTrace()[2], null, " Pin Prompt Service initiated", "Transaction");

        SharedPreferenceDataUtil sharedPreferenceData = new SharedPreferenceDataUtil(context);
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(sharedPreferenceData, data));
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<HttpEntity>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }

    /**
     * Posts the notification to the payment host's smsAndEmail path and, unlike the factories,
     * executes it within this call and returns the parsed reply. sendSmsEmailNotification does the
     * same but can also route to the micro ATM host.
     */
    @Deprecated
    public static NotifyResponse sendNotification(Context context, NotifyRequest notifyrequest) throws ServiceCallException {
        SharedPreferenceDataUtil sharedPreferenceData = new SharedPreferenceDataUtil(context);
        String url = UtilManager.getHostPaymentURL(context) + "/merchantConfiguration/smsAndEmail";
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(sharedPreferenceData, notifyrequest));
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);

        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        // execute sends the request, and its return value, the response body, replaces
        // requestBytes. From here on the variable holds the reply, not the request.
        requestBytes = httpRequest.execute();
        NotifyResponse notifyResponse = null;
        // Status 200 with a body yields a parsed response, and 200 with no body returns null.
        // Status 500 is parsed and returned rather than thrown, so callers read the failure from
        // the response code. Any other status, such as 404, throws with the text "404 : Oops!
        // Something went wrong. Please try again."
        if (httpRequest.getStatusCode() == 200) {
            if (requestBytes != null) {
                notifyResponse = (NotifyResponse) ObjectMapperUtil.convertJSONToObject(requestBytes, new NotifyResponse());
                LOGGER.logExit(Thread.currentThread().getStackTrace()[2], null, null, notifyResponse.getResponseCode() + ":" + notifyResponse.getResponseMessage());
            }
        } else if (httpRequest.getStatusCode() == 500) {
            notifyResponse = (NotifyResponse) ObjectMapperUtil.convertJSONToObject(requestBytes, new NotifyResponse());
            LOGGER.logExit(Thread.currentThread().getStackTrace()[2], null, null, notifyResponse.getResponseCode() + ":" + notifyResponse.getResponseMessage());
        } else {
            throw new ServiceCallException(httpRequest.getStatusCode() + " : Oops! Something went wrong. Please try again.");
        }
        return notifyResponse;
    }


    /**
     * Serializes the FileRequestVO directly, with no envelope, so the body carries no token or
     * user reference from the session.
     */
    public static HttpRequest createFileRequest(Context context, FileRequestVO fileRequestVO, String url) throws ServiceCallException {
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(fileRequestVO);
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);

        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<HttpEntity>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }



    /**
     * Generic factory for any BaseVO sent bare, without the envelope. The caller supplies both URL
     * and payload, and the URL is logged after serialization.
     */
    public static HttpRequest createVoRequest(Context context, BaseVO vo, String url) throws ServiceCallException {
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(vo);
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);

        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<HttpEntity>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }

    /**
     * Builds the same request as createVoRequest, but writes nothing to LOGGER.
     */
    public static HttpRequest createVoRequestSilently(Context context, BaseVO vo, String url) throws ServiceCallException {
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(vo);
        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<HttpEntity>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }

    /**
     * Sends the CFGFilesVO bare, like createVoRequest, with no session token added.
     */
    public static HttpRequest createConfigFileRequest(Context context, CFGFilesVO vo, String url) throws ServiceCallException {
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(vo);
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);

        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<HttpEntity>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }



    /**
     * Builds a request identical to createVoRequest's: a bare BaseVO, the JSON header and a logged
     * URL.
     */
    @Deprecated
    public static HttpRequest createVoRequestLegacy(Context context, BaseVO vo, String url) throws ServiceCallException {
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(vo);
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);

        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<HttpEntity>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }

    /**
     * Catches its own serialization failure, so the method declares no ServiceCallException. On
     * failure the stack trace is printed and the request is returned with no entity. Nothing is
     * written to LOGGER here.
     */
    @Deprecated
    public static HttpRequest createRkiRequest(Context context, String url, RkiVO rkiVO) {
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = null;
        try {
            requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(rkiVO);
            if (requestBytes != null) {
                ArrayList<HttpEntity> arrayListEntity = new ArrayList<HttpEntity>();
                HttpEntity entity = new ByteArrayEntity(requestBytes);
                arrayListEntity.add(entity);
                httpRequest.setEntities(arrayListEntity);
            }
        } catch (ServiceCallException e) {
            // After this line control falls through to the return, so the caller still gets the
            // request, without a body.
            e.printStackTrace();
        }

        return httpRequest;
    }


    /**
     * Wraps any payload in the session envelope. The token is looked up under a key made from the
     * resolved user id plus the suffix "token": a user id of 42 gives the key "42token". The same
     * user id becomes the user reference. Data may be null, as createBaseRequest passes it.
     */
    private static Request buildRequest(SharedPreferenceDataUtil sharedPreferenceData, Object data) {
        Request request = new Request();
        String token = null;
        // The login id is resolved twice, once here for the token key and again below for the user
        // reference. Both reads hit the preference store on every call, so nothing is cached
        // between requests.
        token = sharedPreferenceData.getToken(sharedPreferenceData.getUserIdByEmailOrMobileNo(sharedPreferenceData.getCurrentUserLoginId()) + "token");
        request.setToken(token);

        request.setUserRefNo(sharedPreferenceData.getUserIdByEmailOrMobileNo(sharedPreferenceData.getCurrentUserLoginId()));

        request.setData(data);
        return request;
    }

    /**
     * Wraps the transaction unchanged. Unlike the sale and chip factories, it fills in no user,
     * merchant or source fields, and it logs both the entry message and the URL.
     */
    public static HttpRequest createPaymentModesRequest(Context context, String url, Transaction transaction) throws ServiceCallException {
        LOGGER.logEntry(Thread.currentThread().getStackTrace()[2], null, "Payment Modes Initiated", "Transaction");

        final SharedPreferenceDataUtil sharedPreferenceData = new SharedPreferenceDataUtil(context);

        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(sharedPreferenceData, transaction));
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);

        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<HttpEntity>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }

    /**
     * Builds and executes the EMI transaction call against the payment host's /payments/emi path.
     * Both 200 and 500 bodies are parsed and returned, the 500 case carrying the server's own code
     * and message, while other statuses throw. transactionResponse needs no initial value because
     * every path either assigns it or throws.
     */
    public static EMITransactionResponse sendEmiTransaction(Context context, EMITransaction emiTransactions) throws ServiceCallException {
        LOGGER.logEntry(Thread.currentThread().getStackTrace()[2], null, "EMI  Transaction Initiated", "Transaction");
        final SharedPreferenceDataUtil sharedPreferenceData = new SharedPreferenceDataUtil(context);
        // The URL is derived here from the configured payment host, so callers cannot point this
        // call elsewhere. The EMI bank list, EMI tenure and payment status factories follow the
        // same rule.
        String url = UtilManager.getHostPaymentURL(context) + "/payments/emi";
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(sharedPreferenceData, emiTransactions));
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<HttpEntity>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }

        // The status code is read only after execute has run, and the body it returns replaces the
        // serialized request.
        requestBytes = httpRequest.execute();
        EMITransactionResponse transactionResponse;
        // In both branches the log line reads the parsed code and message, so each reply is logged
        // as code:message.
        if (httpRequest.getStatusCode() == 200) {
            transactionResponse = (EMITransactionResponse) ObjectMapperUtil.convertJSONToObject(requestBytes, new EMITransactionResponse());
            LOGGER.logExit(Thread.currentThread().getStackTrace()[2], null, null, transactionResponse.getResponseCode() + ":" + transactionResponse.getResponseMessage());
        } else if (httpRequest.getStatusCode() == 500) {
            transactionResponse = (EMITransactionResponse) ObjectMapperUtil.convertJSONToObject(requestBytes, new EMITransactionResponse());
            LOGGER.logExit(Thread.currentThread().getStackTrace()[2], null, null, transactionResponse.getResponseCode() + ":" + transactionResponse.getResponseMessage());
        } else {
            throw new ServiceCallException(httpRequest.getStatusCode() + " : Oops! Something went wrong. Please try again.");
        }

        return transactionResponse;
    }

    /**
     * Targets the fixed path /emi/eligibleAcquirerBanksForEMI on the payment host. Callers pass
     * only the EMI criteria, which go inside the envelope, and the request is returned unexecuted.
     */
    public static HttpRequest createEmiBankListRequest(Context context, EMI emi) throws ServiceCallException {
        LOGGER.logEntry(Thread.currentThread().getStackTrace()[2], null, " EmiBank List service Initiated", "Transaction");
        final SharedPreferenceDataUtil sharedPreferenceData = new SharedPreferenceDataUtil(context);
        String url = UtilManager.getHostPaymentURL(context) + "/emi/eligibleAcquirerBanksForEMI";
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(sharedPreferenceData, emi));
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<HttpEntity>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }

    /**
     * Follows the same pattern with the path /emi/acquirerEmiTenurDetails and an EMITransaction
     * payload, and likewise returns the request for the caller to execute.
     */
    public static HttpRequest createEmiTenureRequest(Context context, EMITransaction emiTransactions) throws ServiceCallException {
        LOGGER.logEntry(Thread.currentThread().getStackTrace()[2], null, " EmiBank Tenure service Initiated", "Transaction");
        final SharedPreferenceDataUtil sharedPreferenceData = new SharedPreferenceDataUtil(context);
        String url = UtilManager.getHostPaymentURL(context) + "/emi/acquirerEmiTenurDetails";
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(sharedPreferenceData, emiTransactions));
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<HttpEntity>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }

    /**
     * Always targets the payment host's /payments/status. createMicroAtmStatusRequest builds the
     * same request whenever env does not select the micro ATM host.
     */
    @Deprecated
    public static HttpRequest createPaymentStatusRequest(Context context, Transaction transaction) throws ServiceCallException {
        final SharedPreferenceDataUtil sharedPreferenceData = new SharedPreferenceDataUtil(context);
        String url = UtilManager.getHostPaymentURL(context) + "/payments/status";
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(sharedPreferenceData, transaction));
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }

    /**
     * Uses the signature host getter instead of the payment host. It sends the Transaction bare,
     * without the envelope, so no token goes with it.
     */
    public static HttpRequest createReceiptPrintRequest(Context context, Transaction transaction) throws ServiceCallException {
        new SharedPreferenceDataUtil(context);
        String url = UtilManager.getHostPaymentSigURL(context) + "/receipt/printReceipt";
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(transaction);
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }

    /**
     * Executes the signature upload against the signature host's /receipt/signature path and
     * returns only on status 200. A 500 reply is parsed and then thrown: a message M and code C
     * give the exception text "M : C". Any other status throws with the status code in its
     * message.
     */
    public static Response sendSignature(Context context, AckTransaction transaction) throws ServiceCallException {

        final SharedPreferenceDataUtil sharedPreferenceData = new SharedPreferenceDataUtil(context);
        LOGGER.logEntry(Thread.currentThread().getStackTrace()[2], null, " Signature service Initiated", "Transaction");
        // Logging the initiation message before building the URL means a failure in the host
        // lookup still leaves a trace in the log.
        String url = UtilManager.getHostPaymentSigURL(context) + "/receipt/signature";
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(sharedPreferenceData, transaction));
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);


        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        requestBytes = httpRequest.execute();
        // Starts null, so a 200 reply with no body returns null instead of a parsed object.
        Response signResponse = null;

        // Only this branch lets the method return. Unlike sendEmiTransaction and the notification
        // senders, the 500 branch below ends by throwing.
        if (httpRequest.getStatusCode() == 200) {
            if (requestBytes != null) {
                signResponse = (Response) ObjectMapperUtil.convertJSONToObject(requestBytes, new Response());
                LOGGER.logExit(Thread.currentThread().getStackTrace()[2], null, null, signResponse.getResponseCode() + ":" + signResponse.getResponseMessage());
            }
        } else if (httpRequest.getStatusCode() == 500) {
            signResponse = (Response) ObjectMapperUtil.convertJSONToObject(requestBytes, new Response());
            LOGGER.logExit(Thread.currentThread().getStackTrace()[2], null, null, signResponse.getResponseCode() + ":" + signResponse.getResponseMessage());
            throw new ServiceCallException(signResponse.getResponseMessage() + " : " + signResponse.getResponseCode());
        } else {
            throw new ServiceCallException(httpRequest.getStatusCode() + " : Oops! Something went wrong. Please try again.");
        }

        return signResponse;
    }

    /**
     * Sends an enveloped Transaction to a caller-supplied URL without filling in any fields.
     * createTransactionPostRequest builds an identical request, and createPaymentModesRequest
     * differs only by its extra entry log.
     */
    public static HttpRequest createPaymentRequest(Context context, String url, Transaction data) throws ServiceCallException {
        final SharedPreferenceDataUtil sharedPreferenceData = new SharedPreferenceDataUtil(context);
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(sharedPreferenceData, data));
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);

        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }

    /**
     * Overwrites the user and merchant ids on the FallbackTransaction from the session, as the
     * chip factory does, and likewise sets no Source.
     */
    public static HttpRequest createFallbackRequest(Context context, String url, FallbackTransaction data) throws ServiceCallException {
        LOGGER.logEntry(Thread.currentThread().getStackTrace()[2], null, " Fallback Initiated", "Transaction");
        final SharedPreferenceDataUtil sharedPreferenceData = new SharedPreferenceDataUtil(context);
        data.setUserId(sharedPreferenceData.getUserIdByEmailOrMobileNo(sharedPreferenceData.getCurrentUserLoginId()));
        data.setMerchantId(sharedPreferenceData.getMerchantId());
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(sharedPreferenceData, data));
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }

    /**
     * Wraps the AcquirerBin unchanged in the envelope for the caller's URL. It logs an initiation
     * message first, then the URL.
     */
    public static HttpRequest createEmiBinRequest(Context context, String url, AcquirerBin acquirerBin) throws ServiceCallException {
        LOGGER.logEntry(Thread.currentThread().getStackTrace()[2], null, " EMI Bin Initiated", "Transaction");
        final SharedPreferenceDataUtil sharedPreferenceData = new SharedPreferenceDataUtil(context);
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(sharedPreferenceData, acquirerBin));
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }

    /**
     * Produces the same body, header and log output as createPaymentRequest for the given URL and
     * transaction.
     */
    public static HttpRequest createTransactionPostRequest(Context context, String url, Transaction data) throws ServiceCallException {

        final SharedPreferenceDataUtil sharedPreferenceData = new SharedPreferenceDataUtil(context);

        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(sharedPreferenceData, data));
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }

    /**
     * Sends the RKI_Checkvo bare with no envelope. Unlike createRkiRequest, a serialization
     * failure propagates to the caller as ServiceCallException.
     */
    public static HttpRequest createRkiCheckRequest(Context context, String url, RKI_Checkvo rki_checkvo) throws ServiceCallException {
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(rki_checkvo);
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);
        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<HttpEntity>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }

    /**
     * Picks the host and path from env, then wraps the transaction unchanged in the envelope. The
     * request is returned unexecuted, like the other factories.
     */
    public static HttpRequest createMicroAtmStatusRequest(Context context, Transaction transaction , String env) throws ServiceCallException {
        final SharedPreferenceDataUtil sharedPreferenceData = new SharedPreferenceDataUtil(context);
        String url ;
        // The micro ATM host is chosen when env is non-empty and equals MICROATM ignoring case, or
        // when env equals BalanceEnquiry ignoring case. So "microatm" or "balanceenquiry" go to
        // the micro ATM path, while null, "" or "SALE" fall through to the payment host, because
        // "BalanceEnquiry".equalsIgnoreCase(null) returns false.
        if((env != null && !env.equalsIgnoreCase(null) && !env.isEmpty() && "MICROATM".equalsIgnoreCase(env)) || "BalanceEnquiry".equalsIgnoreCase(env)) {
            url = UtilManager.getHostMicroAtmURL(context) + "/payments/mircoatmstatus";
        }
        else
        {
            url = UtilManager.getHostPaymentURL(context) + "/payments/status";
        }
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(sharedPreferenceData, transaction));
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);

        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        return httpRequest;
    }


    /**
     * Uses the same env test as createMicroAtmStatusRequest to choose between the micro ATM
     * smsAndEmail path and the payment host's. It then executes the request here and returns the
     * parsed reply.
     */
    public static NotifyResponse sendSmsEmailNotification(Context context, NotifyRequest notifyRequest , String env) throws ServiceCallException {
        final SharedPreferenceDataUtil sharedPreferenceData = new SharedPreferenceDataUtil(context);
        String url;
        // A null env never reaches a method call on env itself. The null check short-circuits the
        // left group, and the right side calls equalsIgnoreCase on the literal.
        if((env != null && !env.equalsIgnoreCase(null) && !env.isEmpty() && "MICROATM".equalsIgnoreCase(env)) || "BalanceEnquiry".equalsIgnoreCase(env)) {
            url = UtilManager.getHostMicroAtmURL(context) + "/merchantConfiguration/microatm/smsAndEmail";
        }
        else
        {
            url = UtilManager.getHostPaymentURL(context) + "/merchantConfiguration/smsAndEmail";
        }
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        byte[] requestBytes = ObjectMapperUtil.convertObjectToJSONByteArray(buildRequest(sharedPreferenceData, notifyRequest));
        LOGGER.logExit(Thread.currentThread().getStackTrace()[2], url, null, null);

        if (requestBytes != null) {
            ArrayList<HttpEntity> arrayListEntity = new ArrayList<>();
            HttpEntity entity = new ByteArrayEntity(requestBytes);
            arrayListEntity.add(entity);
            httpRequest.setEntities(arrayListEntity);
        }
        // The reply body overwrites requestBytes. As in sendNotification, the status code is read
        // only after execute has returned.
        requestBytes = httpRequest.execute();
        NotifyResponse notifyResponse = null;
        // A 200 with an empty body returns null, and a 500 is parsed and returned without
        // throwing. Any other status throws ServiceCallException carrying the status code, so
        // callers see failures either through the response code or as an exception.
        if (httpRequest.getStatusCode() == 200) {
            if (requestBytes != null) {
                notifyResponse = (NotifyResponse) ObjectMapperUtil.convertJSONToObject(requestBytes, new NotifyResponse());
                LOGGER.logExit(Thread.currentThread().getStackTrace()[2], null, null, notifyResponse.getResponseCode() + ":" + notifyResponse.getResponseMessage());
            }
        } else if (httpRequest.getStatusCode() == 500) {
            notifyResponse = (NotifyResponse) ObjectMapperUtil.convertJSONToObject(requestBytes, new NotifyResponse());
            LOGGER.logExit(Thread.currentThread().getStackTrace()[2], null, null, notifyResponse.getResponseCode() + ":" + notifyResponse.getResponseMessage());
        } else {
            throw new ServiceCallException(httpRequest.getStatusCode() + " : Oops! Something went wrong. Please try again.");
        }
        return notifyResponse;
    }
}
