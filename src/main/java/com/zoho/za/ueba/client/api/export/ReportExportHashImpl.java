/*
 * Keeps one process-wide registry of report status entries, keyed by serial ID in ascending order
 * and capped at 1000 entries. When the cap is reached, the smallest key is evicted. Lookups and
 * removals are limited to the owning user unless the caller is an admin. getReportsData walks from
 * the highest key down.
 */
package com.zoho.za.ueba.client.api.export;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class ReportExportHashImpl
{

	private static ReportExportHashImpl instance = null;
	private static Object hashLock = new Object();

	private static final int MAXENTRIES = 1000;
	private final NavigableMap<Long, ReportStatusUpdater> repotDetails = new ConcurrentSkipListMap<Long, ReportStatusUpdater>();

	private ReportExportHashImpl()
	{

	}

	public static synchronized ReportExportHashImpl getInstance()
	{
		if (instance == null)
		{
			instance = new ReportExportHashImpl();
		}
		return instance;
	}

	public Object getHashMaplockObj()
	{
		return hashLock;
	}

	public void add(final Long key, final ReportStatusUpdater obj)
	{
		// evict the oldest entry once the limit is reached
		if (this.length() >= MAXENTRIES)
		{
			this.repotDetails.remove(this.repotDetails.firstKey());
		}
		this.repotDetails.put(key, obj);
	}

	public ReportStatusUpdater get(Long id, Long userID, boolean isAdmin)
	{
		ReportStatusUpdater details = get(id);
		if (details == null)
		{
			return null;
		}
		// Non-admins get null both for missing entries and for entries owned by someone else.
		if (!isAdmin && details.getUserID() != userID.longValue())
		{
			return null;
		}
		return details;
	}

	private ReportStatusUpdater get(Long obj)
	{
		return this.repotDetails.get(obj);
	}

	private int length()
	{
		return this.repotDetails.size();
	}

	public boolean isEmpty()
	{
		return this.repotDetails.isEmpty();
	}

	public void remove(Long id, Long userID, boolean isAdmin)
	{
		if (id == null || userID == null)
		{
			return;
		}

		checkAndremove(id, this.repotDetails.get(id), userID, isAdmin);
	}

	public void removeAll(Long userID, boolean isAdmin)
	{
		if (userID == null)
		{
			return;
		}

		this.repotDetails.forEach((key, value) -> checkAndremove(key, value, userID, isAdmin));
	}

	public Map<Long, ReportStatusUpdater> getReportsData(final Long userID, final long limit, final boolean isAdmin)
	{
		LinkedHashMap<Long, ReportStatusUpdater> map = new LinkedHashMap<Long, ReportStatusUpdater>();
		if (userID == null)
		{
			return map;
		}

		final long requestUser = userID;
		// allMatch stops as soon as the lambda returns false, so the walk ends once the limit is
		// reached; with limit 2, it stops right after the second matching entry.
		this.repotDetails.descendingMap().entrySet().stream().allMatch(entry ->
		{
			ReportStatusUpdater value = entry.getValue();
			if (value.getUserID() != null && value.getUserID().longValue() == requestUser)
			{
				map.put(entry.getKey(), value);
			}
			return map.size() < limit;
		});
		return map;

	}

	private void checkAndremove(Long key, ReportStatusUpdater value, Long userID, boolean isAdmin)
	{
		if (value == null)
		{
			return;
		}

		// An entry is removed when the caller owns it or is an admin.
		if ((value.getUserID() != null && value.getUserID().longValue() == userID.longValue()) || isAdmin)
		{
			this.repotDetails.remove(key);
		}

	}
}
