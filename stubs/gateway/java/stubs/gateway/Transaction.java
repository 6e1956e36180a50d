// Stand-in for the payment gateway's HTTP API, which can't be had here: one transaction as the
// stand-in records it (purchase or refund, card present or virtual terminal).
package stubs.gateway;

import java.util.ArrayList;
import java.util.List;

final class Transaction {

    static final String APPROVED = "APPROVED";
    static final String DECLINED = "DECLINED";
    static final String CANCELLED = "CANCELLED";
    static final String PENDING_SIGNATURE = "PENDING_SIGNATURE";

    /** Channel numbers of the history/detail replies: 1 MPOS (card reader), 2 MVT (virtual terminal). */
    static final int CHANNEL_MPOS = 1;
    static final int CHANNEL_MVT = 2;
    /** Service numbers: 1 card present, 3 card not present. */
    static final int SERVICE_CP = 1;
    static final int SERVICE_CNP = 3;

    /** Gateway transaction id; the SDK uses it as its transactionRequestId too. */
    String id;
    /** 6-digit system trace number, also the invoice number. */
    String stan;
    String merchantId;
    boolean refund;
    /** For a refund: the id of the purchase it refunds. */
    String originalId;
    final List<String> refundIds = new ArrayList<String>();

    long amount;
    long tipAmount;
    long surcharge;
    String posEntryType;
    int channel = CHANNEL_MPOS;
    int service = SERVICE_CP;
    CardData card;

    String status;
    /** Host (ISO) response code given to the card: "00", "08", "05", "51", "54". */
    String hostResponseCode;
    String approvalCode;
    String declineReason;

    String notes;
    String timezone;
    String signatureImage;
    long createdAt;
    long updatedAt;

    /** Status number of the history/detail replies: 100 approved, 101 cancelled, 103 pending signature, 104 declined. */
    int statusCode() {
        if (APPROVED.equals(status)) {
            return 100;
        }
        if (CANCELLED.equals(status)) {
            return 101;
        }
        if (PENDING_SIGNATURE.equals(status)) {
            return 103;
        }
        return 104;
    }

    boolean isApprovedOrPending() {
        return APPROVED.equals(status) || PENDING_SIGNATURE.equals(status);
    }
}
