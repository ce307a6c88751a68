/*
 * Describes a region by its id and its names under the keys "ru", "en" and "by". Value equality is
 * defined over all four fields. equals and hashCode use the same fields and the same null
 * handling, so equal items hash alike and can serve as keys in hash-based collections. toString
 * gives the Russian name.
 */
package by.pribevia.mybeltelecom.rest.models.response;

import com.google.gson.annotations.SerializedName;

public class RegionItem {

    @SerializedName("ru")
    private String ru;
    @SerializedName("en")
    private String en;
    @SerializedName("by")
    private String by;
    @SerializedName("region_id")
    private int regionId;

    public String getRu() {
        return ru;
    }

    public String getEn() {
        return en;
    }

    public String getBy() {
        return by;
    }

    public int getRegionId() {
        return regionId;
    }

    /**
     * Returns only the "ru" name, which is null if the key was absent. Anything that renders an
     * item through toString therefore shows the Russian text regardless of language.
     */
    @Override
    public String toString() {
        return ru;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // RegionItem.
        if (o == null || getClass() != o.getClass()) return false;

        RegionItem item = (RegionItem) o;

        if (regionId != item.regionId) return false;
        // Each name is compared null-safely: two nulls count as equal, while a null and a non-null
        // value do not.
        if (ru != null ? !ru.equals(item.ru) : item.ru != null) return false;
        if (en != null ? !en.equals(item.en) : item.en != null) return false;
        return by != null ? by.equals(item.by) : item.by == null;

    }

    @Override
    public int hashCode() {
        // Null names contribute 0. For example, with all names null and regionId 5, the result
        // goes 0, then 0, then 0, then 31*0+5 = 5.
        int result = ru != null ? ru.hashCode() : 0;
        result = 31 * result + (en != null ? en.hashCode() : 0);
        result = 31 * result + (by != null ? by.hashCode() : 0);
        result = 31 * result + regionId;
        return result;
    }
}
