/*
 * Requests import of a list of array pairs under one array manager, which is given as a managed
 * object reference. It also carries a direction flag. validate checks only the array manager
 * reference and the shape of the list. Each pair's own contents are checked separately by
 * ImportArrayPairData.validate.
 */
package com.vmware.srm.client.sites.impex.importer.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.List;

import org.apache.commons.lang.Validate;

public class ImportArrayPairsData implements DrData {
    private MoRefData _amMoRef;
    private List<ImportArrayPairData> _pairs;
    /**
     * Defaults to false unless it is set through the constructor or the setter.
     */
    private boolean _changeDirection;

    public ImportArrayPairsData() {
    }

    public ImportArrayPairsData(
                                MoRefData amMoRef,
                                List<ImportArrayPairData> pairs,
                                boolean changeDirection) {
        this._amMoRef = amMoRef;
        this._pairs = pairs;
        this._changeDirection = changeDirection;
    }

    public MoRefData getAmMoRef() {
        return _amMoRef;
    }

    public void setAmMoRef(MoRefData amMoRef) {
        this._amMoRef = amMoRef;
    }

    public List<ImportArrayPairData> getPairs() {
        return _pairs;
    }

    public void setPairs(List<ImportArrayPairData> pairs) {
        this._pairs = pairs;
    }

    public boolean getChangeDirection() {
        return _changeDirection;
    }

    public void setChangeDirection(boolean changeDirection) {
        this._changeDirection = changeDirection;
    }

    /**
     * A null array manager reference fails with the default Validate message, since no message is
     * given; a null list or a null entry in it also fails, while an empty list passes.
     */
    public void validate() {
        Validate.notNull(_amMoRef);
        Validate.noNullElements(_pairs, "pairs");
    }

    public String toString() {
        return "ImportArrayPairsData {"
                + StringUtil.indent(
                "\n" + StringUtils.toStringMemberObject(
                        "_amMoRef = ", _amMoRef), false) + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject(
                        "_pairs = ", _pairs), false) + ","
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject(
                        "_changeDirection = ", _changeDirection), false) + "\n}";
    }

}
