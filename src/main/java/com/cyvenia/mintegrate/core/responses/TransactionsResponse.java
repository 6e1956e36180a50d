/*
 * Holds a total string and a list of the same TransactionSummary type that GetTransactionsResponse
 * uses, without Parcel support.
 */
package com.cyvenia.mintegrate.core.responses;

import java.util.ArrayList;
import java.util.List;

public class TransactionsResponse extends BaseResponse {
    private String total;

    /**
     * Starts empty; setTransactionList swaps in the given list object rather than copying into it.
     */
    private List<GetTransactionsResponse.TransactionSummary> transactionList = new ArrayList<GetTransactionsResponse.TransactionSummary>();

    public List<GetTransactionsResponse.TransactionSummary> getTransactionList() {
        return transactionList;
    }

    public void setTransactionList(List<GetTransactionsResponse.TransactionSummary> list) {
        this.transactionList = list;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

}
