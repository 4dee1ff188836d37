/*
 * Holds a fixed catalog pairing each SKU with a price and a revenue tracking key. Static lookups
 * let the activities price a purchase, find its tracking key and name the ad removal item. SKU
 * lookups ignore case and stop at the first match. A miss gives an empty key or a price of 0.
 */
package code.softgames.war;

class GoodsInfo {
    private String m_sku;
    private float m_price;
    private String m_trackKey;
    /**
     * A shared, mutable table: Quary in MainActivity overwrites these prices with store values.
     * GetPrice(int) and GetADSku both depend on the position of each entry.
     */
    public static final GoodsInfo[] product = new GoodsInfo[]{
            new GoodsInfo("gold_package_1", 0.99f, "62ebvc"),
            new GoodsInfo("gold_package_2", 2.99f, "hx1cpl"),
            new GoodsInfo("gold_package_3", 4.99f, "j01qdq"),
            new GoodsInfo("gold_package_4", 6.99f, "wxr959"),
            new GoodsInfo("gold_package_5", 7.99f, "jwum4h"),
            new GoodsInfo("gold_package_6", 9.99f, "59y6a4"),
            new GoodsInfo("gold_package_7", 14.99f, "kzwke4"),
            new GoodsInfo("gold_package_8", 19.99f, "blq66h"),
            new GoodsInfo("ads_disable_ww2", 2.99f, "9e21up") };

    public GoodsInfo(String sku, float price, String trackKey){
        m_sku = sku;
        m_price = price;
        m_trackKey = trackKey;
    }

    public String GetSku() { return m_sku; }
    public void SetSku(String sku) { this.m_sku= sku; }
    public float GetPrice() { return m_price; }
    public void SetPrice(float price) { this.m_price = price; }
    public String GetTrackKey() { return m_trackKey; }
    public void SetTrackKey(String trackKey) { this.m_trackKey = trackKey; }

    public static String GetTrackKey(String sku){
        String key = "";
        for (GoodsInfo good : product) {
            if (good.GetSku().equalsIgnoreCase(sku)) {
                key = good.GetTrackKey();
                break;
            }
        }
        return key;
    }

    /**
     * An index outside the table, for example -1 or 9 with nine entries, returns 0 instead of
     * throwing.
     */
    public static float GetPrice(int index){
        float price = 0.0f;
        if (index >= 0 && index < product.length) {
            price = product[index].GetPrice();
        }
        return price;
    }
    public static float GetPrice(String sku)
    {
        float price = 0.0f;
        for (GoodsInfo good : product) {
            if (good.GetSku().equalsIgnoreCase(sku)) {
                price = good.GetPrice();
                break;
            }
        }
        return price;
    }

    public static String GetADSku()
    {
        // Relies on the ad removal item being the entry at index 8, the last of the nine.
        // Reordering or shortening the array changes or breaks this.
        return product[8].GetSku();//ads_disable_ww2
    }
}
