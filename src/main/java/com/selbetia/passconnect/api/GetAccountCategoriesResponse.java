/*
 * Parses a JSON array of account categories into a two-level tree. It sorts the array, gives each
 * category the categories whose parent id equals its id, and keeps only those with a null parent
 * id as the result. On malformed JSON the exception is logged and the response's array stays null.
 */
package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMAccountCategory;
import com.selbetia.toolkit.utils.iM3Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Container class for account category result data. Top-level categories are
 * returned, each with its child categories attached as subcategories.
 */
public final class GetAccountCategoriesResponse extends BaseResponse {
    private PMAccountCategory[] mAccountCategories;
    public PMAccountCategory[] getAccountCategories(){ return mAccountCategories; }
    
    public static GetAccountCategoriesResponse fromResultArrayJson(String jsonString){
        GetAccountCategoriesResponse response = new GetAccountCategoriesResponse(); 
        
        try{
            PMAccountCategory[] allCategories = getGson().fromJson(jsonString, PMAccountCategory[].class);
            if(allCategories != null){
            	
            	// Both the top-level list and every subcategory array are filled in iteration
            	// order, so sorting first makes them follow the element type's natural order.
            	Arrays.sort(allCategories);

            	List<PMAccountCategory> parentList = new ArrayList<PMAccountCategory>();
            	
            	// Every category gets subcategories here, not only roots, so deeper levels stay
            	// linked through their parents; the inner scan makes this quadratic in the
            	// category count.
            	for(PMAccountCategory parentCategory : allCategories){
            		if(parentCategory.getParentId() == null){
            			parentList.add(parentCategory);
            		}
            		
            		List<PMAccountCategory> childList = new ArrayList<PMAccountCategory>();
            		
            		for(PMAccountCategory childCategory : allCategories){
            			if(childCategory.getParentId() != null){
            				if(childCategory.getParentId().equals(parentCategory.getId())){
            					childList.add(childCategory);
            				}
            			}
            		}
            		parentCategory.setSubcategories(childList.toArray(new PMAccountCategory[childList.size()]));
            	}
            	
            	// The array is sized to the list first so toArray fills it in place rather than
            	// allocating another.
            	response.mAccountCategories = new PMAccountCategory[parentList.size()];
            	response.mAccountCategories = parentList.toArray(response.mAccountCategories);
            }
        }
        catch (JsonSyntaxException e) {
            iM3Logger.log(e);
        }
        
        return response;
    }
}
