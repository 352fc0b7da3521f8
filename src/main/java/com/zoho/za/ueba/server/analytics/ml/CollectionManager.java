/*
 * Builds an in-memory tree of modules, categories, subcategory groups and subcategories from one
 * joined database query. Each subcategory also gets base models and cluster models attached.
 * register walks the fetched rows depth-first, filtering the same DataObject by parent id at each
 * level. It links each child to its parent and indexes every node by id in one of four flat maps.
 * reRegister replaces the maps and reloads them under the write lock. The getters hold the read
 * lock, and getInstance briefly takes it so callers wait out a running reload. The constructor
 * only creates empty maps, so register must run before any getter returns data.
 */
package com.zoho.za.ueba.server.analytics.ml;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

public class CollectionManager {

    private static volatile CollectionManager instance = null;

    private Map<Integer, Module> modules;
    private Map<Integer, Category> categories;
    private Map<Integer, SubcategoryGroup> subCategoryGroups;
    private Map<Integer, SubCategory> subCategories;

    /**
     * A reload holds the write lock; getters hold the read lock only while fetching a reference,
     * so the maps they return are the live HashMaps, read after the lock is released.
     */
    ReadWriteLock lock = new ReentrantReadWriteLock();
    Lock writeLock = lock.writeLock();
    Lock readLock = lock.readLock();

    public static CollectionManager getInstance() {
        LogWriter.ML.fine("API called: CollectionManager.getInstance()");

        if (instance == null) {
            instance = new CollectionManager();
        }

        // Waits for a running reRegister() to finish
        instance.readLock.lock();
        // The read lock is released at once, so this only waits for a reload already in progress;
        // a reload that starts after getInstance returns is not blocked.
        instance.readLock.unlock();

        return instance;
    }

    private CollectionManager() {
        LogWriter.ML.fine("API called: CollectionManager.CollectionManager()");
        this.initialize();
    }

    private void initialize() {
        modules = new HashMap<>();
        categories = new HashMap<>();
        subCategoryGroups = new HashMap<>();
        subCategories = new HashMap<>();
    }

    /**
     * register takes no lock and does not clear the maps, so calling it directly again overwrites
     * entries with the same ids and keeps the rest. Any exception is logged and swallowed, which
     * can leave the maps partly filled.
     */
    public void register() {
        LogWriter.ML.info("API called: CollectionManager.register()");

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ModuleTable"));
            selectQuery.addSelectColumn(Column.getColumn("ModuleTable", "*"));
            selectQuery.addSelectColumn(Column.getColumn("CategoryTable", "*"));
            selectQuery.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY"));
            selectQuery.addSelectColumn(Column.getColumn("SubCategory", "GROUP_ID"));

            selectQuery.addJoin(new Join("ModuleTable", "CategoryTable", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 2));
            selectQuery.addJoin(new Join("CategoryTable", "SubCategoryGroup", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
            selectQuery.addJoin(new Join("SubCategoryGroup", "SubCategory", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));

            // All four tables come back in this one DataObject, and each register level filters it
            // in memory instead of running another query.
            DataObject dobj = CommonUtil.getPersistence().get(selectQuery);

            this.registerModules(dobj);

            LogWriter.ML.log(Level.INFO, "API called: CollectionManager register() completed, Modules:{0}, Categories:{1}, Groups:{2}, Subcategories:{3}", new Object[]{modules.size(), categories.size(), subCategoryGroups.size(), subCategories.size()});

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void reRegister() {

        try {
            writeLock.lock();
            LogWriter.ML.fine("API called: CollectionManager.CollectionManager() reRegister");
            // initialize assigns new HashMaps, so a map a caller got before the reload keeps the
            // old contents; only later getter calls see the new data.
            this.initialize();
            // register runs while this thread holds the write lock, so getters and getInstance
            // callers block until the whole tree is rebuilt.
            this.register();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            writeLock.unlock();
        }
    }

    private void registerModules(DataObject dobj) {
        try {
            Iterator iter = dobj.getRows("ModuleTable");
            while (iter.hasNext()) {
                Row moduleRow = (Row) iter.next();
                // Parsing the id via toString accepts any numeric column type. An exception here
                // ends the loop at this module, and the modules already loaded stay registered.
                Integer moduleId = Integer.parseInt(moduleRow.get("MODULE_ID").toString());

                Module module = new Module(moduleId, (String) moduleRow.get("NAME"), (Boolean) moduleRow.get("IS_ENABLED"));
                // The module is stored before its categories are built, because registerCategories
                // fetches it back from this map to set each category's module.
                modules.put(moduleId, module);
                module.setPriority((Integer) moduleRow.get("PRIORITY"));
                module.setCategories(this.registerCategories(moduleId, dobj));
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    private List<Category> registerCategories(Integer moduleId, DataObject dobj) {
        List<Category> categoryList = new ArrayList<>();
        try {
            // Selects only the already-fetched category rows whose MODULE_ID matches this module.
            Iterator iter = dobj.getRows("CategoryTable", new Criteria(Column.getColumn("CategoryTable", "MODULE_ID"), moduleId, 0));
            while (iter.hasNext()) {
                Row categoryRow = (Row) iter.next();
                Integer categoryId = Integer.parseInt(categoryRow.get("CATEGORY_ID").toString());

                Category category = new Category(categoryId, (String) categoryRow.get("CATEGORY"));
                // Stored before its groups are registered, because registerSubcategoryGroups reads
                // it back through categories.get to link each group to it.
                categories.put(categoryId, category);
                categoryList.add(category);
                category.setReportVisible((Boolean) categoryRow.get("REPORT_VISIBLE"));
                category.setPriority((Integer) categoryRow.get("PRIORITY"));

                category.setModule(this.modules.get(moduleId));
                category.setSubcategoryGroups(this.registerSubcategoryGroups(categoryId, dobj));
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return categoryList;
    }

    private List<SubcategoryGroup> registerSubcategoryGroups(Integer categoryId, DataObject dobj) {
        List<SubcategoryGroup> subcategoryGroupList = new ArrayList<>();
        try {
            Iterator iter = dobj.getRows("SubCategoryGroup", new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), categoryId, 0));
            while (iter.hasNext()) {
                Row groupRow = (Row) iter.next();
                Integer groupId = Integer.parseInt(groupRow.get("GROUP_ID").toString());

                SubcategoryGroup group = new SubcategoryGroup(groupId, (String) groupRow.get("GROUP_NAME"));
                // Stored before its subcategories are built, because registerSubcategory links
                // each one to it through subCategoryGroups.get.
                subCategoryGroups.put(groupId, group);
                subcategoryGroupList.add(group);
                group.setCategory(categories.get(categoryId));
                group.setSubCategories(this.registerSubcategory(groupId, dobj));
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return subcategoryGroupList;
    }

    private List<SubCategory> registerSubcategory(Integer groupId, DataObject dobj) {
        List<SubCategory> subCategoryList = new ArrayList<>();
        try {
            // Selects only the fetched subcategory rows belonging to this group; a group with none
            // yields an empty list, because the SubCategory join differs in type from the other
            // two.
            Iterator iter = dobj.getRows("SubCategory", new Criteria(Column.getColumn("SubCategory", "GROUP_ID"), groupId, 0));
            while (iter.hasNext()) {
                Row subcategoryRow = (Row) iter.next();
                Integer subCategoryId = Integer.parseInt(subcategoryRow.get("SUB_CATEGORY_ID").toString());

                SubCategory subCategory = new SubCategory(subCategoryId, (String) subcategoryRow.get("SUB_CATEGORY"));
                subCategories.put(subCategoryId, subCategory);
                subCategoryList.add(subCategory);
                subCategory.setSubcategoryGroup(subCategoryGroups.get(groupId));

                // The base models and cluster models for each subcategory come from DBServerUtil
                // builders keyed by subcategory id; an empty result adds nothing.
                List<UEBAModelObject> uebaModelObjects = DBServerUtil.buildBaseModels(subCategoryId);
                if (!uebaModelObjects.isEmpty()) {
                    uebaModelObjects.forEach(subCategory::addBaseModel);
                }

                List<ClusterModelObject> clusterModelObjects = DBServerUtil.buildClusterModels(subCategoryId);
                if (!clusterModelObjects.isEmpty()) {
                    clusterModelObjects.forEach(subCategory::addClusterModel);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return subCategoryList;
    }

    /**
     * Returns the live map, not a copy; the lock covers only the field read, so the caller
     * iterates the map unguarded.
     */
    public Map<Integer, Module> getModules() {
        readLock.lock();
        try {
            return modules;
        } finally {
            readLock.unlock();
        }
    }

    public Map<Integer, Category> getCategories() {
        readLock.lock();
        try {
            return categories;
        } finally {
            readLock.unlock();
        }
    }

    public Map<Integer, SubcategoryGroup> getSubCategoryGroups() {
        readLock.lock();
        try {
            return subCategoryGroups;
        } finally {
            readLock.unlock();
        }
    }

    public Map<Integer, SubCategory> getSubCategories() {
        readLock.lock();
        try {
            return subCategories;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns null for an id that was not registered, and returns null for every id before
     * register has run.
     */
    public Module getModule(Integer moduleId) {
        readLock.lock();
        try {
            return modules.get(moduleId);
        } finally {
            readLock.unlock();
        }
    }

    public Category getCategory(Integer categoryId) {
        readLock.lock();
        try {
            return categories.get(categoryId);
        } finally {
            readLock.unlock();
        }
    }

    public SubcategoryGroup getSubcategoryGroup(Integer groupId) {
        readLock.lock();
        try {
            return subCategoryGroups.get(groupId);
        } finally {
            readLock.unlock();
        }
    }

    public SubCategory getSubcategory(Integer subcategoryId) {
        readLock.lock();
        try {
            return subCategories.get(subcategoryId);
        } finally {
            readLock.unlock();
        }
    }
}
