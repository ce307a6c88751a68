/*
 * Carries a freshly fetched contract list from the widget provider to the list factory as a sticky
 * EventBus post, holding the reference passed in.
 */
package by.pribevia.mybeltelecom.widgets.contracts;

import by.pribevia.mybeltelecom.rest.models.Contract;

import java.util.ArrayList;

public class UpdateContractsEvent {
    private ArrayList<Contract> contractArrayList;

    public UpdateContractsEvent(ArrayList<Contract> contractArrayList) {
        this.contractArrayList = contractArrayList;
    }

    public ArrayList<Contract> getContractArrayList() {
        return contractArrayList;
    }
}
