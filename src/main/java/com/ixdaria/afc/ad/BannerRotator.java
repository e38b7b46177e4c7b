/*
 * Background thread that cycles through the packaged banners and shows each in the owning panel
 * for its display time. It first waits for the Flash player to start, which decides between .swf
 * and .gif resources, then reads the banner list and drops entries without a resource. It then
 * loops, showing each banner inside its date window after copying it to a cache file. requestStop
 * ends the loop by setting the stop flag and waking the sleeper.
 */
package com.ixdaria.afc.ad;

import com.ixdaria.afc.util.Sleeper;
import com.alrero.backup.AppPaths;

import java.awt.Cursor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;

final class BannerRotator extends Thread
{
	private final JAdPanel owner;
	
	/**
	 * Woken by requestStop so a pending display wait ends at once.
	 */
	private Sleeper pauser = new Sleeper();
	
	private boolean useFlash = false;
	
	private volatile boolean stopped = false;
	
	BannerRotator(JAdPanel owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Copies the banner resource into the cache directory under the data directory, named after
	 * the resource file, and reuses an existing cached file of that name; returns null without a
	 * data directory or a resource.
	 */
	private File getCachedFile(String name) throws IOException
	{
		String dir;
		if ((dir = AppPaths.getDataDir()) == null)
		{
			return null;
		}
		
		File cacheDir;
		if (!(cacheDir = new File(dir, AppPaths.getCacheDirName())).exists())
		{
			cacheDir.mkdirs();
		}
		
		URL url;
		if ((url = findBannerUrl(name)) == null)
		{
			return null;
		}
		
		File target;
		if ((target = new File(cacheDir, new File(url.getPath()).getName())).exists())
		{
			return target;
		}
		
		// Cleared after the first chunk is written, so an empty resource or a failure before any
		// write deletes the file, and the return in finally yields null in place of the exception.
		boolean deleteFileOnFailure = true;
		InputStream in = url.openStream();
		FileOutputStream fout = new FileOutputStream(target);
		try
		{
			byte[] buf = new byte[8192];
			int count;
			while ((count = in.read(buf)) != -1)
			{
				fout.write(buf, 0, count);
				deleteFileOnFailure = false;
			}
		}
		finally
		{
			in.close();
			fout.close();
			if (deleteFileOnFailure)
			{
				target.delete();
				return null;
			}
		}
		
		return target;
	}
	
	private URL findBannerUrl(String bannerName)
	{
		String str;
		if (bannerName == null || "".equals(str = bannerName.trim()))
		{
			return null;
		}
		
		URL url = null;
		if (useFlash && (url = getClass().getResource(new StringBuffer("/banners/").append(str).append(".swf").toString())) != null)
		{
		}
		else
		{
			url = getClass().getResource(new StringBuffer("/banners/").append(str).append(".gif").toString());
		}
		return url;
	}
	
	public final void run()
	{
		useFlash = false;
		if (owner.flashPlayer.isSupported())
		{
			Sleeper pauser2 = new Sleeper();
			// At most 100 polls of 100 ms, about 10 seconds.
			int max = 100;
			// Wait until Flash has really started or time out
			while (max-- > 0)
			{
				if (owner.flashPlayer.isStartedOK())
				{
					useFlash = true;
					break;
				}
				pauser2.sleep(100);
			}
		}
		
		if (useFlash)
		{
			owner.flashPlayer.initCOM();
		}
		
		ArrayList list = null;
		
		try
		{
			list = new BannerListParser(getClass().getResourceAsStream("/banners/banners.xml")).getBanners();
		}
		catch (Throwable t) {}
		
		if (list != null)
		{
			// Check if image advertisement exist.
			for (int i = 0; i < list.size();)
			{
				// i advances only when the entry is kept, because a removal shifts the next entry
				// into place.
				BannerInfo bi = (BannerInfo)list.get(i);
				if (findBannerUrl(bi.getName()) == null)
				{
					list.remove(i);
				}
				else
				{
					i++;
				}
			}
		}
		
		if (list == null || list.isEmpty())
		{
			// No Image advertisement
			owner.jImageAdPanel.setVisible(false);
		}
		else
		{
			int bannerIndex = 0;
			long lastDisplay = 0, timeToWait = 0;
			while (!stopped)
			{
				long currentTimeMillis = System.currentTimeMillis();
				BannerInfo bi = (BannerInfo)list.get(bannerIndex);
				long from = bi != null ? bi.getFrom() : -1, to = bi != null ? bi.getTo() : -1;
				if (bi == null || (from != -1 && from > currentTimeMillis) || (to != -1 && to < currentTimeMillis))
				{
					// Banner already expired or not yet started, ignore
				}
				else
				{
					try
					{
						File imageFile = getCachedFile(bi.getName());
						boolean isSwf = imageFile.getPath().endsWith(".swf");
						// Waits out the rest of the previous banner's time: with 10000 ms to wait
						// and 4000 ms elapsed it sleeps 6000 ms; the first banner shows at once
						// because timeToWait starts at 0.
						long waitNeeded = timeToWait - (currentTimeMillis - lastDisplay);
						if (waitNeeded > 0)
						{
							pauser.sleep(waitNeeded);
							if (stopped)
							{
								break;
							}
						}
						
						owner.jGifImageAdLabel.setVisible(!isSwf);
						owner.jSwfImageAdPanel.setVisible(isSwf);
						if (isSwf)
						{
							owner.flashPlayer.setUrl(imageFile.getAbsolutePath());
						}
						else
						{
							owner.jGifImageAdLabel.setIcon(new ImageIcon(imageFile.getAbsolutePath()));
						}
						
						owner.jImageAdPanel.repaint();
						
						owner.target = bi.getTarget();
						owner.jImageAdPanel.setCursor(Cursor.getPredefinedCursor(owner.target != null && !"".equals(owner.target = owner.target.trim()) ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
					}
					catch(Throwable t)
					{
						// ignore
						bannerIndex = (bannerIndex + 1) % list.size();
						// Any failure, including a null cache file, moves to the next banner
						// without resetting the display timer.
						continue;
					}
					
					lastDisplay = System.currentTimeMillis();
					
					try
					{
						// displayTime is in seconds, so "15" becomes 15000 ms; a missing or
						// non-numeric value falls back to 10 seconds.
						timeToWait = Long.parseLong(bi.getDisplayTime()) * 1000L;
					}
					catch(Exception e)
					{
						timeToWait = 10000L;
					}
				}
				bannerIndex = (bannerIndex + 1) % list.size();
			}
			
			if (useFlash)
			{
				owner.flashPlayer.termCOM();
			}
		}
	}
	
	public final void requestStop()
	{
		stopped = true;
		pauser.wakeUp();
	}
}
