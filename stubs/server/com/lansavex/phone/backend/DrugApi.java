// Stand-in for the API server's drug-cabinet endpoints (part of the backend stand-in).
package com.lansavex.phone.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Drug cabinets in table "drugCabinets": sim, address, stock {skuid: count}. Drugs in table
 * "drugs": skuid, sku_title, sku_img, t_price, g_spec, c_id, usage; categories in "drugCatalog"
 * {c_id, c_name}. A purchase is an order of kind "drug" in table "orders".
 */
final class DrugApi {

    private DrugApi() {
    }

    static void register() {
        // DrugListActivity: sim, start, limit (9), c_id (optional) -> data.catalog_list[] ("" = all), data.sku_list[]
        Backend.on("/Medicine/getSkuList.html", req -> {
            JSONObject cabinet = cabinet(req.str("sim"));
            List<JSONObject> stocked = new ArrayList<>();
            JSONArray catalog = new JSONArray();
            catalog.add(Data.obj("c_id", "", "c_name", "全部"));
            for (JSONObject drug : Data.rows("drugs", d -> cabinet.getJSONObject("stock").getIntValue(d.getString("skuid")) > 0)) {
                stocked.add(drug);
            }
            for (JSONObject c : Data.rows("drugCatalog", c -> stocked.stream().anyMatch(d -> d.getString("c_id").equals(c.getString("c_id"))))) {
                catalog.add(Data.obj("c_id", c.getString("c_id"), "c_name", c.getString("c_name")));
            }
            stocked.removeIf(d -> !req.str("c_id").isEmpty() && !d.getString("c_id").equals(req.str("c_id")));
            JSONArray skus = new JSONArray();
            for (JSONObject drug : Data.page(stocked, req, 9)) {
                skus.add(Data.obj("skuid", drug.getString("skuid"), "sku_num", cabinet.getJSONObject("stock").getIntValue(drug.getString("skuid")),
                        "sku_title", drug.getString("sku_title"), "sku_img", Data.img(drug.getString("sku_img")),
                        "g_spec", drug.getString("g_spec"), "t_price", drug.getString("t_price")));
            }
            return Backend.ok(Data.obj("catalog_list", catalog, "sku_list", skus));
        });
        // DrugDtlActivity: sim, skuid -> data{skuid, sku_title, sku_contents (HTML), sku_img, sku_num, g_spec, t_price}
        Backend.on("/Medicine/getSkuDetail.html", req -> {
            JSONObject cabinet = cabinet(req.str("sim"));
            JSONObject drug = drug(req.str("skuid"));
            return Backend.ok(Data.obj("skuid", drug.getString("skuid"), "sku_title", drug.getString("sku_title"),
                    "sku_contents", "<h3>" + drug.getString("sku_title") + "</h3><p>规格：" + drug.getString("g_spec") + "</p><p>" + drug.getString("usage") + "</p>",
                    "sku_img", Data.img(drug.getString("sku_img")), "sku_num", cabinet.getJSONObject("stock").getIntValue(drug.getString("skuid")),
                    "g_spec", drug.getString("g_spec"), "t_price", drug.getString("t_price")));
        });
        // DrugDtlActivity via PaymentUtils: sim, skuid, count, paytype (1/2/3) -> the order, paid from the balance
        // (the cabinet gives the drug out) or signed for Alipay/WeChat (unpaid)
        Backend.on("/Medicine/confirmOrder.html", req -> {
            JSONObject user = req.user();
            JSONObject cabinet = cabinet(req.str("sim"));
            JSONObject drug = drug(req.str("skuid"));
            int count = req.num("count", 0);
            String skuid = drug.getString("skuid");
            if (count <= 0 || cabinet.getJSONObject("stock").getIntValue(skuid) < count) {
                throw new Backend.Fail(-2, "药品库存不足");
            }
            BigDecimal total = Data.dec(drug.get("t_price")).multiply(BigDecimal.valueOf(count));
            if (!req.str("paytype").matches("[123]")) {
                throw new Backend.Fail(-2, "请选择支付方式");
            }
            if (req.str("paytype").equals("3") && Data.dec(user.get("money")).compareTo(total) < 0) {
                throw new Backend.Fail(-2, "余额不足，请选择其他支付方式");
            }
            List<JSONObject> lines = new ArrayList<>();
            lines.add(Data.obj("skuid", skuid, "sku_title", drug.getString("sku_title"), "sku_img", drug.getString("sku_img"),
                    "sku_price", drug.getString("t_price"), "sku_num", count));
            JSONObject order = Store.find("orders", "orderno", OrderApi.create(user, cabinet.getString("sim"), cabinet.getString("address"), "drug", lines));
            return PayApi.charge(user, req.str("paytype"), order.getString("orderno"), total, "药品购买", () -> {
                PayApi.paid(user, order, "药品消费");
                dispense(order);
            });
        });
    }

    /** Refuses (-2) a drug order its cabinet no longer has the stock for. */
    static void dispensable(JSONObject order) {
        JSONObject stock = cabinet(order.getString("deviceId")).getJSONObject("stock");
        for (Object line : order.getJSONArray("goods")) {
            if (stock.getIntValue(((JSONObject) line).getString("skuid")) < ((JSONObject) line).getIntValue("sku_num")) {
                throw new Backend.Fail(-2, "药品库存不足");
            }
        }
    }

    /** The cabinet gives out the paid order's drugs. */
    static void dispense(JSONObject order) {
        JSONObject stock = cabinet(order.getString("deviceId")).getJSONObject("stock");
        for (Object line : order.getJSONArray("goods")) {
            String skuid = ((JSONObject) line).getString("skuid");
            stock.put(skuid, stock.getIntValue(skuid) - ((JSONObject) line).getIntValue("sku_num"));
        }
    }

    private static JSONObject cabinet(String sim) {
        JSONObject cabinet = Store.find("drugCabinets", "sim", sim);
        if (cabinet == null) {
            throw new Backend.Fail(-2, "未找到该药柜");
        }
        return cabinet;
    }

    private static JSONObject drug(String skuid) {
        JSONObject drug = Store.find("drugs", "skuid", skuid);
        if (drug == null) {
            throw new Backend.Fail(-2, "药品不存在");
        }
        return drug;
    }
}
