/*
 * Collects the two code strings through chained setters and hands them to a new PlusCodeImpl on
 * build. A value never set is passed as null, and one builder can build several instances that
 * share its current values.
 */
package com.huawei.hms.libraries.places.impl;

import com.huawei.hms.libraries.places.api.model.PlusCode;

public class PlusCodeBuilderImpl extends PlusCode.Builder {

    private String compoundCode;

    private String globalCode;

    @Override
    public PlusCode.Builder setCompoundCode(String compoundCode) {
        this.compoundCode = compoundCode;
        return this;
    }

    @Override
    public PlusCode.Builder setGlobalCode(String globalCode) {
        this.globalCode = globalCode;
        return this;
    }

    @Override
    public PlusCode build() {
        return new PlusCodeImpl(compoundCode, globalCode);
    }
}
