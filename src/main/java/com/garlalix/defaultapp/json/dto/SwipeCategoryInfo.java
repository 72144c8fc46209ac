/*
 * Plain data holder saying how categories are sorted and de-duplicated, defaulting to ascending
 * string order.
 */
package com.garlalix.defaultapp.json.dto;

import java.util.List;

public class SwipeCategoryInfo {

    public String sortingKey = null;

    public String sortingKeyType = "String";

    public String sortingOrder = "asc";

    public String duplicateFilterKey = null;

    public List<String> categoryIdArray = null;

}
