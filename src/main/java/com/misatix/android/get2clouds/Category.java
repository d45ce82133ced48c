/*
 * A string key and value node whose optional children form a tree.
 */
package com.misatix.android.get2clouds;

import java.util.ArrayList;

public class Category {
    public String key;
    public String val;
    public ArrayList<Category> children;
}
