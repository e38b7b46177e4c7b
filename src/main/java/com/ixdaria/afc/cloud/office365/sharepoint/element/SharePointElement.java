/*
 * Models the backup index's view of a site element. IndexedInfo keeps the path and the selection
 * and deletion flags, and isEffective judges visibility against a Mode built by the caller.
 */
package com.ixdaria.afc.cloud.office365.sharepoint.element;

/**
 * An element of a SharePoint Online site (site, list, library, item) as the backup index knows it.
 */
public class SharePointElement
{
	/**
	 * What the backup index holds for one element: whether the backup source selected it, and
	 * whether it was gone from the site when the job ran.
	 */
	public static class IndexedInfo
	{
		private final String path;
		private final boolean selected;
		private final boolean deleted;

		public IndexedInfo(String path, boolean selected, boolean deleted)
		{
			this.path = path;
			this.selected = selected;
			this.deleted = deleted;
		}

		public String getPath()
		{
			return path;
		}

		/**
		 * Whether the element shows in the view the mode describes: it must have been selected
		 * for backup; in the summary view (not actual values) a deleted element no longer counts.
		 */
		public boolean isEffective(Mode mode)
		{
			// An element that was not selected is never effective, whatever the mode or its
			// deletion flag.
			if (!selected) {
				return false;
			}
			// For example, a selected and deleted element gives false in the summary view and true
			// otherwise; a selected element that was not deleted always gives true.
			return !(mode.isSummaryView() && deleted);
		}

		/**
		 * The view an index entry is judged for: the site it lies in, whether it is the summary
		 * view (not actual values), whether whole site collections are being restored, and a tag
		 * naming the caller.
		 */
		public static class Mode
		{
			private final String sitePath;
			private final boolean summaryView;
			private final boolean restoreSiteCollections;
			/**
			 * In the shown code, tag and restoreSiteCollections are read only by toString.
			 */
			private final String tag;

			public Mode(String sitePath, boolean summaryView, boolean restoreSiteCollections, String tag)
			{
				this.sitePath = sitePath;
				this.summaryView = summaryView;
				this.restoreSiteCollections = restoreSiteCollections;
				this.tag = tag;
			}

			public boolean isSummaryView()
			{
				return summaryView;
			}

			public String toString()
			{
				// The output has the form tag[sitePath, summary=true, siteCollections=false].
				return tag + "[" + sitePath + ", summary=" + summaryView + ", siteCollections=" + restoreSiteCollections + "]";
			}
		}
	}
}
