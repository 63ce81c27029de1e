/*
 * Callback that receives the chosen province, city and district names and codes.
 */
package com.lansavex.phone.shop.weex;

public interface OnAddressPickerSureListener {

    void onSureClick(String province, String city, String area, String provinceCode, String cityCode, String districtCode);

}
