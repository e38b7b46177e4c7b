/*
 * Reads an XML banner list with SAX and keeps one BannerInfo per advertisement element that
 * applies to the running operating system and whose date window has not already ended. Parsing
 * runs entirely inside the constructor, so getBanners is complete once the object exists, and
 * parser errors propagate from the constructor.
 */
package com.ixdaria.afc.ad;

import com.ixdaria.afc.util.DateTimeUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BackupOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class BannerListParser extends DefaultHandler
{
	private ArrayList<BannerInfo> banners = new ArrayList<BannerInfo>();
	
	public BannerListParser(InputStream in) throws IOException, ParserConfigurationException, SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setValidating(true);
		
		SAXParser parser = factory.newSAXParser();
		parser.parse(in, this);
	}
	
	public final ArrayList<BannerInfo> getBanners()
	{
		return banners;
	}
	
	/**
	 * Turns a year-month-day string into the epoch milliseconds of that day's midnight in the
	 * calendar from DateTimeUtil; the month is shifted to Calendar's zero-based form, and a
	 * non-numeric part or a count other than three parts gives -1.
	 */
	private static long parseDate(String date)
	{
		String[] p = StringUtil.split(date, "-");
		if (p.length == 3)
		{
			try
			{
				int year = Integer.parseInt(p[0]);
				int month = Integer.parseInt(p[1]) - 1;
				int day = Integer.parseInt(p[2]);
				Calendar calendar = DateTimeUtil.getCalendar();
				calendar.set(year, month, day, 0, 0, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				return calendar.getTimeInMillis();
			}
			catch (Throwable t) {}
		}
		return -1;
	}
	
	public final void startElement(String uri, String localName, String qName, Attributes attr)
	{
		if ("advertisement".equals(localName))
		{
			String os;
			// A missing or blank os attribute shows the banner on every platform; otherwise its
			// comma list must contain the current platform name.
			if ((os = attr.getValue("os")) != null && !"".equals(os = os.trim()))
			{
				boolean showAd = false;
				String currentOS = BackupOptions.IS_WINDOWS ? "Windows" : (BackupOptions.IS_MAC ? "Mac OS" : "Unix");
				for (String o : StringUtil.split(os, ","))
				{
					if (currentOS.equals(o.trim()))
					{
						showAd = true;
						break;
					}
				}
				
				if (!showAd)
				{
					// won't show this banner
					return;
				}
			}
			
			long from = -1, to = -1;
			
			String str;
			if ((str = attr.getValue("from")) != null && str.matches("\\d{4}-\\d{2}-\\d{2}"))
			{
				from = parseDate(str); // from the whole day
			}
			
			if ((str = attr.getValue("to")) != null && str.matches("\\d{4}-\\d{2}-\\d{2}"))
			{
				// Adding 86,399,999 ms moves the bound to the last millisecond of that day.
				to = parseDate(str) + 24 * 3600000 - 1; // till the end of the day
			}
			
			// Banners that start in the future are kept; the rotator skips them until their window
			// opens.
			if (to != -1 && (from >= to || to <= DateTimeUtil.getCalendar().getTimeInMillis()))
			{
				// already expired or will never happen, do not show
				return;
			}
			
			BannerInfo info = new BannerInfo(this);
			info.setName(attr.getValue("name"));
			info.setDisplayTime(attr.getValue("displayTime"));
			info.setTarget(attr.getValue("target"));
			info.setFrom(from);
			info.setTo(to);
			
			banners.add(info);
		}
	}
}
