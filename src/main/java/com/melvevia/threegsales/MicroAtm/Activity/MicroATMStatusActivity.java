/*
 * Builds a transaction receipt screen from the extras of the launching intent and lets the user
 * share a picture of that receipt. onCreate parses the saved login into loginResponse, and
 * findViews then binds the views and loads the logo. setUiData fills the status header and the
 * label/value rows shown by the RecyclerView, then adds the company and outlet text. Tapping a
 * share button calls shareit, which draws shareView into a bitmap. saveBitmap then stores that
 * bitmap as a PNG in the shared pictures collection and hands its URI either to a general share
 * chooser or to an intent aimed at one messaging package. loginResponse is the only state that
 * several methods read after onCreate sets it.
 */
package com.melvevia.threegsales.MicroAtm.Activity;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.melvevia.threegsales.Aeps.Adapter.ReceiptDetailListAdapter;
import com.melvevia.threegsales.Api.Object.ReceiptObject;
import com.melvevia.threegsales.Api.Response.AppUserListResponse;
import com.melvevia.threegsales.Authentication.dto.LoginResponse;
import com.melvevia.threegsales.R;
import com.melvevia.threegsales.Util.ApplicationConstant;
import com.melvevia.threegsales.Util.UtilMethods;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MicroATMStatusActivity extends AppCompatActivity {

    /**
     * closeIv and btRepeat both just finish the activity, so the caller's screen shows again.
     */
    private ImageView closeIv,statusIcon;
    private LinearLayout btRepeat, btShare, btWhatsapp;
    TextView titleTv;
    private TextView outletDetail;
    private LoginResponse loginResponse;
    /**
     * Container whose drawing becomes the shared image, so anything meant to be in the receipt
     * picture must sit inside it in the layout.
     */
    private LinearLayout shareView;
    private TextView statusTv,statusMsg,companyName,address;
    private View addressDetailsView;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_micro_atm_slip);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Must run before findViews, which reads the wid from loginResponse when no app logo URL
        // is stored.
        loginResponse =  new Gson().fromJson(UtilMethods.INSTANCE.getLoginPref(this),LoginResponse.class);
        // Views are bound before setUiData and the click listeners are attached, since both write
        // to these fields.
        findViews();
        setUiData();
        closeIv.setOnClickListener(view -> finish());
        btShare.setOnClickListener(view -> shareit(false));
        btRepeat.setOnClickListener(view -> finish());
        // The targeted share button appears only when the package is installed; openWhatsapp still
        // catches a missing activity in case the app is removed after this check.
        if (UtilMethods.INSTANCE.isPackageInstalled("com.whatsapp", getPackageManager())) {
            btWhatsapp.setVisibility(View.VISIBLE);
            btWhatsapp.setOnClickListener(view -> shareit(true));
        } else
            btWhatsapp.setVisibility(View.GONE);
    }

    /**
     * Binds every view field once and starts the asynchronous logo load; the other methods assume
     * these fields are non-null.
     */
    private void findViews(){
        shareView = findViewById(R.id.shareView);
        titleTv = findViewById(R.id.titleTv);
        statusIcon = findViewById(R.id.statusIcon);
        statusTv = findViewById(R.id.statusTv);
        statusMsg = findViewById(R.id.statusMsg);
        addressDetailsView = findViewById(R.id.addressDetailsView);
        companyName = findViewById(R.id.companyName);
        address = findViewById(R.id.address);
        recyclerView = findViewById(R.id.recyclerView);
        // The layout manager is set here, before setUiData attaches the adapter, so the rows lay
        // out in a vertical list.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        outletDetail = findViewById(R.id.outletDetail);
        btRepeat = findViewById(R.id.bt_repeat);
        btShare = findViewById(R.id.bt_share);
        btWhatsapp = findViewById(R.id.bt_whatsapp);
        closeIv = findViewById(R.id.closeIv);

        // The same drawable serves as placeholder and error image, so a failed load looks the same
        // as one still loading; DiskCacheStrategy.ALL caches both the source and the resized
        // image.
        ImageView imageView = findViewById(R.id.appLogo);
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.rnd_logo);//placeHolder
        requestOptions.error(R.drawable.rnd_logo);//error
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
        // A stored logo URL takes priority; otherwise the URL is built from the wid, e.g. wid 12
        // gives baseAppIconUrl + "12/logo.png".
        String appLogo = UtilMethods.INSTANCE.getAppLogoUrl(this);
        if (appLogo != null && !appLogo.isEmpty()) {
            Glide.with(this).load(appLogo).apply(requestOptions).into(imageView);
        }else{
            // When the wid is 0 or negative, nothing is loaded and the image view keeps whatever
            // the layout gives it.
            int wid = loginResponse.getData().getWid();
            if (wid > 0){
                Glide.with(this).load(ApplicationConstant.INSTANCE.baseAppIconUrl+wid+"/logo.png").apply(requestOptions).into(imageView);
            }
        }
    }

    /**
     * Reads all receipt fields from the intent, picks one of three status styles, builds the rows
     * in display order, then fills the company and outlet text.
     */
    void setUiData(){

        // Missing extras fall back to false, 0 or null, so an intent without TRANS_STATUS always
        // takes the non-success branch.
        boolean status = getIntent().getBooleanExtra("TRANS_STATUS", false);
        String errorMessage = getIntent().getStringExtra("MESSAGE");
        double tranAmount = getIntent().getDoubleExtra("TRANS_AMOUNT",0);
        double balAmount = getIntent().getDoubleExtra("BALANCE_AMOUNT",0);
        String bankRrn = getIntent().getStringExtra("RRN");
        String tranType = getIntent().getStringExtra("TRANS_TYPE");
        int aepsType = getIntent().getIntExtra("TYPE",0);
        String cardName = getIntent().getStringExtra("CARD_NAME");
        String bankName = getIntent().getStringExtra("BANK_NAME");
        String cardSubType = getIntent().getStringExtra("CARD_TYPE");
        String terminalId = getIntent().getStringExtra("TERMINAL_ID");
        String fpTrId = getIntent().getStringExtra("FP_TRANS_ID");
        String trId = getIntent().getStringExtra("TRANS_ID");
        String appTid = getIntent().getStringExtra("APP_TID");
        String statusCode = getIntent().getStringExtra("STATUS_CODE");
        String bankMessage = getIntent().getStringExtra("BANK_MESSAGE");
        String rnpTrId = getIntent().getStringExtra("RNP_TRANS_ID");
        String rnpId = getIntent().getStringExtra("RNP_LIVE_ID");
        String dateTime = getIntent().getStringExtra("TRANS_TIME");
        String invoice = getIntent().getStringExtra("INVOICE_NUM");
        String mId = getIntent().getStringExtra("MID");
        String clientRefId = getIntent().getStringExtra("CLIENT_REFID");
        String vendorId = getIntent().getStringExtra("VENDOR_ID");
        String stanNo = getIntent().getStringExtra("STAN_NO");
        String udf1 = getIntent().getStringExtra("UDF1");
        String udf2 = getIntent().getStringExtra("UDF2");
        String udf3 = getIntent().getStringExtra("UDF3");
        String udf4 = getIntent().getStringExtra("UDF4");

        // Each status message uses the first non-empty id in a fixed order; e.g. appTid null and
        // rnpTrId "R1" gives "Transaction with transaction id R1 completed successfully".
        if (status) {
            statusIcon.setImageResource(R.drawable.ic_check_mark_outline);
            ImageViewCompat.setImageTintList(statusIcon, AppCompatResources.getColorStateList(this, R.color.green));
            statusTv.setTextColor(getResources().getColor(R.color.green));
            statusTv.setText("Success");
            if (appTid !=null && !appTid.isEmpty())
                statusMsg.setText("Transaction with transaction id "+appTid +" completed successfully");
            else if (rnpTrId !=null && !rnpTrId.isEmpty())
                statusMsg.setText("Transaction with transaction id "+rnpTrId +" completed successfully");
            else if (trId != null && !trId.isEmpty())
                statusMsg.setText("Transaction with transaction id " + trId +" completed successfully");
            else if (bankRrn != null && !bankRrn.isEmpty())
                statusMsg.setText("Transaction with bank rrn " + bankRrn +" completed successfully");
            else if (rnpId != null && !rnpId.isEmpty())
                statusMsg.setText("Transaction with bank rrn " + rnpId +" completed successfully");
            else
                statusMsg.setText("Transaction completed successfully");
        } else {
            // A non-success result is shown as pending only when STATUS_CODE is "2"; any other
            // code, or none, is shown as failed.
            if (statusCode != null && statusCode.equalsIgnoreCase("2")) {
                statusIcon.setImageResource(R.drawable.ic_pending_outline);
                ImageViewCompat.setImageTintList(statusIcon, AppCompatResources.getColorStateList(this, R.color.color_orange));
                statusTv.setTextColor(getResources().getColor(R.color.color_orange));
                statusTv.setText("Processing");
                // Unlike the success branch, this chain does not consider appTid, so it starts
                // from rnpTrId.
                if (rnpTrId !=null && !rnpTrId.isEmpty())
                    statusMsg.setText("Transaction with reference id "+rnpTrId +" under process");
                else if (trId != null && !trId.isEmpty())
                    statusMsg.setText("Transaction with reference id " + trId +" under process");
                else if (bankRrn != null && !bankRrn.isEmpty())
                    statusMsg.setText("Transaction with bank rrn " + bankRrn +" under process");
                else if (rnpId != null && !rnpId.isEmpty())
                    statusMsg.setText("Transaction with bank rrn " + rnpId +" under process");
                else
                    statusMsg.setText("Transaction under process");
            }else {
                statusIcon.setImageResource(R.drawable.ic_cross_mark_outline);
                ImageViewCompat.setImageTintList(statusIcon, AppCompatResources.getColorStateList(this, R.color.color_red));
                statusTv.setTextColor(getResources().getColor(R.color.color_red));
                statusTv.setText("Failed");
                // The intent's MESSAGE text wins over BANK_MESSAGE, and a fixed apology is the
                // fallback when both are empty.
                if (errorMessage != null && !errorMessage.isEmpty())
                    statusMsg.setText(""+errorMessage);
                else if (bankMessage != null && !bankMessage.isEmpty())
                    statusMsg.setText(""+bankMessage);
                else
                    statusMsg.setText("Sorry, Transaction Failed, Please try after some time");
            }
        }

        // Rows are added in the order they should appear; each optional row is skipped when its
        // value is null or empty.
        ArrayList<ReceiptObject> receiptList = new ArrayList<>();
        if (bankName != null && !bankName.isEmpty())
            receiptList.add(new ReceiptObject("Bank Name", bankName));
        if (trId != null && !trId.isEmpty())
            receiptList.add(new ReceiptObject("Transaction Id", trId));
        if (rnpTrId !=null && !rnpTrId.isEmpty())
            receiptList.add(new ReceiptObject("RP Transaction Id", rnpTrId));
        // An amount of exactly 0.0 (including a missing extra) drops the amount row; the double is
        // turned into text such as "1500.0" before formatedAmount gets it.
        if (tranAmount != 0.0)
            receiptList.add(new ReceiptObject("Transaction Amount", "\u20B9 " + UtilMethods.INSTANCE.formatedAmount("" + tranAmount)));
        // The balance row is added unconditionally, so it shows even when the balance is 0.
        receiptList.add(new ReceiptObject("Balance Amount", "\u20B9 " + UtilMethods.INSTANCE.formatedAmount("" + balAmount)));
        if (bankRrn != null && !bankRrn.isEmpty())
            receiptList.add(new ReceiptObject("Bank RRN", bankRrn));
        if (rnpId != null && !rnpId.isEmpty())
            receiptList.add(new ReceiptObject("RP Live Id", rnpId));
        if (fpTrId != null && !fpTrId.isEmpty())
            receiptList.add(new ReceiptObject("FP Transaction Id", fpTrId));
        if (terminalId != null && !terminalId.isEmpty())
            receiptList.add(new ReceiptObject("Terminal Id",terminalId));
        if (invoice != null && !invoice.isEmpty())
            receiptList.add(new ReceiptObject("Invoice Number", invoice));
        if (mId != null && !mId.isEmpty())
            receiptList.add(new ReceiptObject("Merchant Id", mId));
        if (clientRefId != null && !clientRefId.isEmpty())
            receiptList.add(new ReceiptObject("Client Ref Id", clientRefId));
        if (vendorId != null && !vendorId.isEmpty())
            receiptList.add(new ReceiptObject("Vendor Id", vendorId));
        if (stanNo != null && !stanNo.isEmpty())
            receiptList.add(new ReceiptObject("Stan Number", stanNo));

        // The TYPE code picks both the title and the type row; codes are checked as 2, 3, 4, 7, 9,
        // 10, 8, and any other code, including the default 0, falls through to TRANS_TYPE.
        if (aepsType == 2){
            titleTv.setText("Cash Withdrawal Details");
            receiptList.add(new ReceiptObject("Transaction Type", "Cash Withdrawal"));
        }else if (aepsType == 3){
            titleTv.setText("Cash Deposit Details");
            receiptList.add(new ReceiptObject("Transaction Type", "Cash Deposit"));
        }else if (aepsType == 4){
            titleTv.setText("Balance Enquiry Details");
            receiptList.add(new ReceiptObject("Transaction Type", "Balance Enquiry"));
        }else if (aepsType == 7){
            titleTv.setText("Mini Statement Details");
            receiptList.add(new ReceiptObject("Transaction Type", "Mini Statement"));
        }else if (aepsType == 9){
            titleTv.setText("Card Activation Details");
            receiptList.add(new ReceiptObject("Transaction Type", "Card Activation"));
        }else if (aepsType == 10){
            titleTv.setText("Reset Pin Details");
            receiptList.add(new ReceiptObject("Transaction Type", "Reset Pin"));
        }else if (aepsType == 8){
            titleTv.setText("Change Pin Details");
            receiptList.add(new ReceiptObject("Transaction Type", "Change Pin"));
        }else if (tranType !=null && !tranType.isEmpty()) {
            titleTv.setText("Transaction Slip");
            receiptList.add(new ReceiptObject("Transaction Type", tranType));
        }

        // The card sub-type is appended in brackets only when present, e.g. "1234" and "DEBIT"
        // give "1234 [DEBIT]".
        if (cardName != null && !cardName.isEmpty()){
            if (cardSubType != null && !cardSubType.isEmpty())
                receiptList.add(new ReceiptObject("Card Number", cardName +" ["+cardSubType+"]"));
            else
                receiptList.add(new ReceiptObject("Card Number", ""+cardName));
        }

        if (udf1 != null && !udf1.isEmpty())
            receiptList.add(new ReceiptObject("Define value 1", udf1));
        if (udf2 != null && !udf2.isEmpty())
            receiptList.add(new ReceiptObject("Define value 2", udf2));
        if (udf3 != null && !udf3.isEmpty())
            receiptList.add(new ReceiptObject("Define value 3", udf3));
        if (udf4 != null && !udf4.isEmpty())
            receiptList.add(new ReceiptObject("Define value 4", udf4));

        // Without TRANS_TIME the receipt shows the device's current time, formatted as day, short
        // month name, year and 12-hour time with an AM/PM marker.
        if (dateTime != null && !dateTime.isEmpty()) {
            receiptList.add(new ReceiptObject("Transaction Date", "" + dateTime));
        }else{
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm aa");
            try {
                String date = simpleDateFormat.format(new Date());
                receiptList.add(new ReceiptObject("Transaction Date", "" + date));
            } catch (Exception e) {

            }
        }

        // The adapter is created once with the finished list; rows are not changed after this
        // point.
        ReceiptDetailListAdapter adapter = new ReceiptDetailListAdapter(receiptList, this);
        recyclerView.setAdapter(adapter);

        Gson gson = new Gson();
        // The company profile comes from a stored JSON string; a null or profile-less result makes
        // setCompanyDetail fetch it instead.
        AppUserListResponse response = gson.fromJson(UtilMethods.INSTANCE.getCompanyProfile(this), AppUserListResponse.class);
        setCompanyDetail(response);
        setOutletDetail();
    }

    /**
     * Fills the company name and a multi-line contact block, fetching the profile asynchronously
     * when the given response has none.
     */
    void setCompanyDetail(AppUserListResponse response){
        if (response != null && response.getCompanyProfile() != null){
            companyName.setText(""+response.getCompanyProfile().getName());
            // fromHtml parses any markup in the address and the string concatenation then keeps
            // only its plain text; phone, mobile and email lines are appended only when non-empty.
            String addr = ""+ Html.fromHtml(response.getCompanyProfile().getAddress());
            if (response.getCompanyProfile().getPhoneNo() != null && !response.getCompanyProfile().getPhoneNo().isEmpty())
                addr+="\nLandline No : "+response.getCompanyProfile().getPhoneNo();
            if (response.getCompanyProfile().getMobileNo() != null && !response.getCompanyProfile().getMobileNo().isEmpty())
                addr+="\nMobile No : "+response.getCompanyProfile().getMobileNo();
            if (response.getCompanyProfile().getEmailId() != null && !response.getCompanyProfile().getEmailId().isEmpty())
                addr+="\nEmail : "+response.getCompanyProfile().getEmailId();
            address.setText(addr);
        }else {
            // The callback re-enters this method only with a response that has a profile, so the
            // second call takes the first branch and cannot loop.
            UtilMethods.INSTANCE.GetCompanyProfile(MicroATMStatusActivity.this, object -> {
                AppUserListResponse appUserListResponse = (AppUserListResponse) object;
                if (appUserListResponse != null && appUserListResponse.getCompanyProfile() != null) {
                    setCompanyDetail(appUserListResponse);
                }
            });
        }
    }

    /**
     * Joins the logged-in user's non-empty details with " | ", e.g. name "A" and shop "B" give
     * "Name : A | Shop Name : B"; every field after the name carries its own separator prefix.
     */
    void setOutletDetail(){
        String details ="";
        if (loginResponse.getData().getName() != null && !loginResponse.getData().getName().isEmpty())
            details+="Name : "+loginResponse.getData().getName();
        if (loginResponse.getData().getOutletName() != null && !loginResponse.getData().getOutletName().isEmpty())
            details+=" | Shop Name : "+loginResponse.getData().getOutletName();
        if (loginResponse.getData().getMobileNo() != null && !loginResponse.getData().getMobileNo().isEmpty())
            details+=" | Contact No : "+loginResponse.getData().getMobileNo();
        if (loginResponse.getData().getEmailID() != null && !loginResponse.getData().getEmailID().isEmpty())
            details+=" | Email : "+loginResponse.getData().getEmailID();
        if (loginResponse.getData().getAddress() != null && !loginResponse.getData().getAddress().isEmpty())
            details+=" | Address : "+loginResponse.getData().getAddress();
        outletDetail.setText(details);
    }

    /**
     * Needs shareView to have been laid out already, because Bitmap.createBitmap rejects a width
     * or height of zero.
     */
    public void shareit(boolean isForWhatsapp) {
        Bitmap bitmap = Bitmap.createBitmap(shareView.getWidth(), shareView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Re-laying the view at origin (0, 0) makes it draw into the bitmap from its top-left
        // corner rather than at its offset in the parent.
        shareView.layout(0, 0, shareView.getWidth(), shareView.getHeight());
        shareView.draw(canvas);
        saveBitmap(bitmap, isForWhatsapp);
    }

    private void saveBitmap(Bitmap bitmap, boolean isForWhatsapp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ContentValues contentValues = contentValues();
            // The image is placed under Pictures/<app name>, and the file name is the current time
            // in milliseconds plus ".png".
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getString(R.string.app_name));
            // IS_PENDING keeps the new entry hidden from other apps until it is cleared after the
            // bytes are written.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, true);
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis() + ".png");
            // A null URI from insert means nothing is written and no share intent is sent.
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (uri != null) {
                try {
                    OutputStream outputStream = getContentResolver().openOutputStream(uri);
                    saveImageToStream(bitmap, outputStream);
                    // The same ContentValues is sent again with IS_PENDING false, which publishes
                    // the finished image before it is shared.
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, false);
                    getContentResolver().update(uri, contentValues, null, null);
                    if (isForWhatsapp)
                        openWhatsapp(uri);
                    else
                        sendMail(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The folder is created if it is absent; the share still goes ahead after writing to
            // the FileOutputStream.
            File directory = new File(Environment.getExternalStorageDirectory().toString() + '/'+Environment.DIRECTORY_PICTURES+"/"+getString(R.string.app_name));
            if (!directory.exists()) {
                directory.mkdirs();
            }
            String fileName = System.currentTimeMillis() + ".png";
            File file = new File(directory, fileName);
            try {
                OutputStream outputStream = new FileOutputStream(file);
                saveImageToStream(bitmap, outputStream);
                ContentValues values = new ContentValues();
                // Inserting the absolute path into the DATA column registers the written file with
                // the media collection.
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (isForWhatsapp)
                    openWhatsapp(Uri.parse("file://" + file));
                else
                    sendMail(Uri.parse("file://" + file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the shared metadata for a PNG entry; DATE_ADDED is stored in seconds, e.g. 12345 ms
     * divided by 1000 gives 12, while DATE_TAKEN, set only on Q and later, stays in milliseconds.
     */
    private ContentValues contentValues() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        }
        return values;
    }

    /**
     * A null stream is ignored, so a failed openOutputStream ends up writing nothing.
     */
    private void saveImageToStream(Bitmap bitmap, OutputStream outputStream) {
        if (outputStream != null) {
            try {
                // PNG is lossless, so the quality value of 100 has no effect on the output; the
                // stream is closed right after compressing.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
            } catch (FileNotFoundException e) {
                Log.e("GREC", e.getMessage(), e);
            } catch (IOException e) {
                Log.e("GREC", e.getMessage(), e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the image to any app that accepts ACTION_SEND with image/png, letting the user pick
     * one from a chooser.
     */
    public void sendMail(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Mini ATM Receipt");
        intent.putExtra(Intent.EXTRA_TEXT, "Mini ATM Receipt");
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // createChooser makes Android show the picker every time instead of reusing a remembered
        // default app.
        startActivity(Intent.createChooser(intent, "Share via..."));
    }

    /**
     * Aims the share at one package; if that package has no matching activity, its store listing
     * is opened instead.
     */
    void openWhatsapp(Uri uri) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Mini ATM Receipt");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Receipt");
            sendIntent.setType("image/png");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // setPackage restricts resolution to that package, which is why a missing app raises
            // ActivityNotFoundException.
            sendIntent.setPackage("com.whatsapp");
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            // Fallback opens the store page in whatever app handles the web link.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.whatsapp"));
            startActivity(intent);
        }
    }

    public void sendMail(String filePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, "AEPS Receipt");
        intent.putExtra(Intent.EXTRA_TEXT, "Receipt");
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
        startActivity(Intent.createChooser(intent, "Share via..."));
    }

    void openWhatsapp(String filePath) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "AEPS Receipt");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Receipt");
            sendIntent.setType("image/png");
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
            sendIntent.setPackage("com.whatsapp");
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.whatsapp"));
            startActivity(intent);
        }
    }

}
