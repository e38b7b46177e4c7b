/*
 * Builds Office 365 file filters from a pattern, type, target and SQL filter plus three flags. The
 * public constructors all chain into one private constructor; the RestoreSet variants create a new
 * EffectiveViewFilter for the set. createFilter first turns each custom filter set into a file
 * filter, then wraps those and the effective filter into one Office365FileFilter. fromProfile
 * rebuilds an existing set with new flags and a new effective filter.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.afc.cloud.office365.sharepoint.Constant;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * <p>Filter set</p>
 */
public class Office365FilterSet extends FilterSet implements Constant {

   /**
    * True for custom filters and for sets wrapping a non-null parent; false for the default set.
    * createFilter combines it with showActualValue.
    */
   private boolean applyFilter;

   private boolean restoreSiteCollections;

   private boolean debugView;

   /**
    * Every filter built by createFilter receives this same instance, so state it holds, such as
    * EffectiveViewFilter's cached team site paths, is shared among those filters.
    */
   private EffectiveFilter effectiveFilter;

   /**
    * In this class it is filled only by fromProfile, which copies another set's entries in order.
    */
   private List<FilterSet> customFilters = new LinkedList<>();

   /**
    * <p>Default filter set</p>
    */
   public Office365FilterSet(boolean restoreSiteCollections, boolean debugView, RestoreSet rSet) {
      // With a null parent the chained constructor gives "", "", "", a null SQL filter and
      // applyFilter false.
      this(null, restoreSiteCollections, debugView, new EffectiveViewFilter(rSet));
   }

   /**
    * <p>Default filter set or wrapper of parent filter</p>
    */
   public Office365FilterSet(FilterSet parent, boolean restoreSiteCollections, boolean debugView, EffectiveFilter effectiveViewFilter) {
      // Each field comes from the parent when one is given; applyFilter is simply whether a parent
      // exists.
      this(parent != null ? parent.getPattern() : "", parent != null ? parent.getType() : "", parent != null ? parent.getTarget() : "", parent != null ? parent.getSqlFilter() : null, parent != null, restoreSiteCollections, debugView, effectiveViewFilter);
   }

   /**
    * <p>Custom filter</p>
    */
   public Office365FilterSet(String pattern, String type, String target, com.ixdaria.afc.bfs.db.sqlite.SqlFilter sqlFilter, boolean restoreSiteCollections, boolean debugView, RestoreSet rSet) {
      // Custom filters always apply, so applyFilter is fixed at true here.
      this(pattern, type, target, sqlFilter, true, restoreSiteCollections, debugView, new EffectiveViewFilter(rSet));
   }

   /**
    * <p>Custom filter with the given effective filter</p>
    */
   private Office365FilterSet(String pattern, String type, String target, com.ixdaria.afc.bfs.db.sqlite.SqlFilter sqlFilter, boolean applyFilter, boolean restoreSiteCollections, boolean debugView, EffectiveFilter effectiveViewFilter) {
      super(pattern, type, target, sqlFilter);

      this.applyFilter = applyFilter;
      this.restoreSiteCollections = restoreSiteCollections;
      this.debugView = debugView;

      this.effectiveFilter = effectiveViewFilter;
   }

   public boolean isRestoreSiteCollections() {
      return restoreSiteCollections;
   }

   public boolean isDebugView() {
      return debugView;
   }

   @Override
   public FileFilter createFilter(boolean showActualValue, Locale locale, String bSetId, String bSetType, String bJob, String view) {
      // Custom filter
      List<FileFilter> cusFilters = new ArrayList<>();
      // Each custom set builds its own filter with the same arguments; nested Office365FilterSets
      // recurse the same way.
      for (FilterSet cf : customFilters) {
         cusFilters.add(cf.createFilter(showActualValue, locale, bSetId, bSetType, bJob, view));
      }

      // The filter applies only when both flags hold: for example, applyFilter true with
      // showActualValue false passes false.
      return new Office365FileFilter(applyFilter && showActualValue, getPattern(), getType(), getTarget(), locale, bSetId, bSetType, bJob, view, getSqlFilter(), restoreSiteCollections, debugView, cusFilters, effectiveFilter);
   }

   /**
    * The answer ignores the set's state, so toString always reports true.
    */
   @Override
   public boolean isShowActualValue() {
      // Always show actual value with Office 365 backup files
      return true;
   }

   @Override
   public String toString() {
      return "[Office365FilterSet] bSetID=" + getBackupSetId() +
              ", bSetType=" + getBackupSetType() +
              ", bJob=" + getBackupJob() +
              ", view=" + getView() +
              ", pattern=" + getPattern() +
              ", parent=" + getParent() +
              ", type=" + getType() +
              ", target=" + getTarget() +
              ", sqlFilter=" + (getSqlFilter() != null ? getSqlFilter().toString() : "null") +
              ", count=" + getCount() +
              ", applyFilter=" + applyFilter +
              ", restoreSiteCollections=" + restoreSiteCollections +
              ", debugView=" + debugView +
              ", customFilter=" + (customFilters.size() > 0 ? customFilters : "none") +
              ", effectiveFilter=" + effectiveFilter +
              ", isShowActualValue=" + isShowActualValue();
   }

   /**
    * <p>Extend current set</p>
    */
   public static Office365FilterSet fromProfile(FilterSet p, boolean restoreSiteCollections, boolean debugView, EffectiveFilter effectiveViewFilter) {
      // Extended filter set
      Office365FilterSet set;
      // An Office365FilterSet keeps its own applyFilter and custom filters. Any other set, or
      // null, goes through the parent constructor, so a null p gives a default set.
      if (p instanceof Office365FilterSet) {
         // Extend filter set
         set = new Office365FilterSet(p.getPattern(), p.getType(), p.getTarget(), p.getSqlFilter(), ((Office365FilterSet) p).applyFilter, restoreSiteCollections, debugView, effectiveViewFilter);
         // The list is copied, but the FilterSet objects in it are the same instances that p
         // holds.
         set.customFilters.addAll(((Office365FilterSet) p).customFilters);
      } else {
         // Normal filter without custom filter
         set = new Office365FilterSet(p, restoreSiteCollections, debugView, effectiveViewFilter);
      }

      return set;
   }
}
