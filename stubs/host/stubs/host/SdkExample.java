package stubs.host;

import android.content.Context;
import com.pnsol.sdk.util.UtilManager;
import com.pnsol.sdk.vo.request.EMITransaction;
import com.pnsol.sdk.vo.request.NotifyRequest;
import com.pnsol.sdk.vo.request.Transaction;
import com.pnsol.sdk.vo.response.EMITransactionResponse;
import com.pnsol.sdk.vo.response.NotifyResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.device.PhoneLinks;
import stubs.server.PaymentSdkEndpoints;
import stubs.server.StubServer;
import unnamed.HttpRequest;
import unnamed.PaymentRequests;
import unnamed.HexTlvEntry;
import unnamed.HexTlvParser;

/**
 * The card-reader SDK (package unnamed) called as an app would, under Robolectric, against the
 * stand-in payment host:  mvn -q test -Dtest=SdkExample
 * It pays a sale, has its receipt sent, pays an EMI, parses a card's TLV record and prints the sale's
 * receipt on the stand-in printer; then it reads a card on the stand-in card reader, over each kind of link
 * (Bluetooth too).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhoneLinks.ReaderUsbConnection.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        // the stand-in server on a free port, and the SDK's host settings pointed at it
        PaymentSdkEndpoints.pointSdkAt(StubServer.shared());
        Context app = RuntimeEnvironment.getApplication();
        // the session that the SDK's login keeps
        app.getSharedPreferences("pnsol_sdk", Context.MODE_PRIVATE).edit()
                .putString("currentUserLoginId", "agent@shop").putString("user.agent@shop", "U7")
                .putString("U7token", "tok-1").putString("merchantId", "M42").putString("txnSource", "POS")
                .commit();
        System.out.println("payment host: " + UtilManager.getHostPaymentURL(app));

        Transaction sale = new Transaction();
        sale.setTransactionId("T-1001");
        sale.setAmount("150.00");
        HttpRequest request = PaymentRequests.createSaleRequest(app, UtilManager.getHostPaymentURL(app) + "/payments/sale", sale);
        String answer = new String(request.execute(), "UTF-8");
        System.out.println("sale: " + request.getStatusCode() + " " + answer);

        NotifyRequest notify = new NotifyRequest();
        notify.setTransactionId("T-1001");
        notify.setEmail("buyer@example.com");
        NotifyResponse receipt = PaymentRequests.sendSmsEmailNotification(app, notify, "SALE");
        System.out.println("receipt: " + receipt.getResponseCode() + " " + receipt.getResponseMessage());
        notify.setTransactionId("T-9999");
        receipt = PaymentRequests.sendSmsEmailNotification(app, notify, "SALE");
        System.out.println("receipt of an unknown transaction: " + receipt.getResponseCode() + " " + receipt.getResponseMessage());

        EMITransaction emi = new EMITransaction();
        emi.setTransactionId("T-1002");
        emi.setTenure(6);
        EMITransactionResponse emiAnswer = PaymentRequests.sendEmiTransaction(app, emi);
        System.out.println("EMI: " + emiAnswer.getResponseCode() + " " + emiAnswer.getResponseMessage());

        String cardRecord = "4F07A0000000031010" + "5F2009415320434C49454E54" + "9F02060000000150009A03260418";
        for (HexTlvEntry entry : HexTlvParser.parseTlv(cardRecord)) {
            System.out.println("TLV " + entry.getTag() + " (" + entry.getLength() + " bytes): " + entry.getValue());
        }

        ReceiptExample.printReceipts("T-1001", "150.00");

        ReaderExample.readCard();

        BluetoothExample.readOverBluetooth();
    }
}
