package com.vmware.srm.client.impex.tool.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The XML form of the configurables map (see MapAdapter): its entries in order.
 */
public class ListWrapper {

    private List<MapEntry> entry = new ArrayList<>();

    public List<MapEntry> getEntry() {
        return entry;
    }

    public void setEntry(List<MapEntry> entry) {
        this.entry = entry;
    }
}
