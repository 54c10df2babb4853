/*
 * Builds a fixed list of reading categories from code rather than from storage: one catch-all
 * entry with id 0 and code "all", followed by eight topic entries with ids 101 through 108. Each
 * entry gets a code, a display name looked up in the app's string resources (so it follows the
 * device language) and a header image URL. getCategoryList is the public entry point; it calls
 * loadItems and rethrows any IOException as a DaoException with the same message and the original
 * as cause.
 */
package com.torvodor.android.reader.dao;

import android.content.Context;

import com.torvodor.android.reader.R;
import com.torvodor.android.reader.model.Category;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CategoryManager {
    
    private static final String TAG = CategoryManager.class.getSimpleName();
    /**
     * Used only to reach getResources() for the localized category names; it is held for as long
     * as the manager lives.
     */
    private Context mContext;

    public CategoryManager(Context context) {
        mContext = context;
    }

    /**
     * Each call creates new Category objects and a new list, so changes a caller makes to one
     * result never show up in a later call.
     */
    private List<Category> loadItems() throws IOException {
        List<Category> items = new ArrayList<Category>();
        
        // The catch-all entry uses id 0 and code "all", so it cannot clash with the topic ids,
        // which start at 101.
        Category category_all = new Category();
        category_all.setId(0L);
        category_all.setCode("all");
        category_all.setName(mContext.getResources().getString(R.string.category_all));
        category_all.setImageResourceUrl("http://assets.reader-app.example/europa/img/ic_header_main.jpg");
        items.add(category_all);

        // Topic ids run in steps of one from 101, and the list keeps insertion order: "all" is at
        // index 0, politics at index 1, and so on through comic at index 8.
        Category category_1 = new Category();
        category_1.setId(101L);
        category_1.setCode("politics");
        category_1.setName(mContext.getResources().getString(R.string.category_politics));
        category_1.setImageResourceUrl("http://assets.reader-app.example/europa/img/ic_header_politics.jpg");
        items.add(category_1);
        
        Category category_2 = new Category();
        category_2.setId(102L);
        category_2.setCode("economy");
        category_2.setName(mContext.getResources().getString(R.string.category_economy));
        category_2.setImageResourceUrl("http://assets.reader-app.example/europa/img/ic_header_economy.jpg");
        items.add(category_2);
        
        Category category_3 = new Category();
        category_3.setId(103L);
        category_3.setCode("lifestyle");
        category_3.setName(mContext.getResources().getString(R.string.category_lifestyle));
        category_3.setImageResourceUrl("http://assets.reader-app.example/europa/img/ic_header_lifestyle.jpg");
        items.add(category_3);
        
        Category category_4 = new Category();
        category_4.setId(104L);
        category_4.setCode("entertainment");
        category_4.setName(mContext.getResources().getString(R.string.category_entertainment));
        category_4.setImageResourceUrl("http://assets.reader-app.example/europa/img/ic_header_entertainment.jpg");
        items.add(category_4);
        
        Category category_5 = new Category();
        category_5.setId(105L);
        category_5.setCode("sports");
        category_5.setName(mContext.getResources().getString(R.string.category_sports));
        category_5.setImageResourceUrl("http://assets.reader-app.example/europa/img/ic_header_sports.jpg");
        items.add(category_5);
        
        Category category_6 = new Category();
        category_6.setId(106L);
        category_6.setCode("tech");
        category_6.setName(mContext.getResources().getString(R.string.category_tech));
        category_6.setImageResourceUrl("http://assets.reader-app.example/europa/img/ic_header_tech.jpg");
        items.add(category_6);
        
        Category category_7 = new Category();
        category_7.setId(107L);
        category_7.setCode("automobile");
        category_7.setName(mContext.getResources().getString(R.string.category_automobile));
        category_7.setImageResourceUrl("http://assets.reader-app.example/europa/img/ic_header_automobile.jpg");
        items.add(category_7);
        
        Category category_8 = new Category();
        category_8.setId(108L);
        category_8.setCode("comic");
        category_8.setName(mContext.getResources().getString(R.string.category_comic));
        category_8.setImageResourceUrl("http://assets.reader-app.example/europa/img/ic_header_comic.jpg");
        items.add(category_8);
        
        // A full call yields nine entries. If a string resource id cannot be resolved, getString
        // fails partway and no list is returned.
        return items;
    }

    /**
     * Callers only need to handle DaoException. The stack trace is printed before rethrowing, so
     * one failure shows up both in the log and in the caller's handler.
     */
    public List<Category> getCategoryList() throws DaoException {
        List<Category> result;
        try {
            result = loadItems();
        } catch (IOException e) {
            e.printStackTrace();
            // The IOException's message becomes the DaoException message, and the IOException
            // itself is kept as its cause.
            throw new DaoException(e.getMessage(), e);
        }

        return result;
    }

}
