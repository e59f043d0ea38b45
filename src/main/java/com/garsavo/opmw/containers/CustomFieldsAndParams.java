package com.garsavo.opmw.containers;

import java.util.Map;

/**
 * Joins ten custom string slots, a string parameter map and equivalencies on one assignment type.
 */
public interface CustomFieldsAndParams extends CustomFields, GenericAssignment,
        EquivalencyHolder {

    public String getCustom1();

    public String getCustom10();

    public String getCustom2();

    public String getCustom3();

    public String getCustom4();

    public String getCustom5();

    public String getCustom6();

    public String getCustom7();

    public String getCustom8();

    public String getCustom9();

    /**
     * Keys and values are both strings; numbers must be parsed by the caller.
     */
    public Map<String, String> getParams();

    public void setCustom1(String value);

    public void setCustom10(String value);

    public void setCustom2(String value);

    public void setCustom3(String value);

    public void setCustom4(String value);

    public void setCustom5(String value);

    public void setCustom6(String value);

    public void setCustom7(String value);

    public void setCustom8(String value);

    public void setCustom9(String value);

    public void setParams(Map<String, String> params);

}
