/*
 * Holds a compound code and a global code, set once through the package-private constructor that
 * PlusCodeBuilderImpl calls. Either value may be null.
 */
package com.huawei.hms.libraries.places.impl;

import com.huawei.hms.libraries.places.api.model.PlusCode;

public class PlusCodeImpl extends PlusCode {

    private String compoundCode;

    private String globalCode;

    PlusCodeImpl(String compoundCode, String globalCode) {
        this.compoundCode = compoundCode;
        this.globalCode = globalCode;
    }

    @Override
    public String getCompoundCode() {
        return compoundCode;
    }

    @Override
    public String getGlobalCode() {
        return globalCode;
    }
}
