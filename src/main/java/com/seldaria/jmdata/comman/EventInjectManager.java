/*
 * Keeps one static map of parameters that the Event(String, Context) constructor merges into each
 * event it builds, without overwriting keys the event already holds.
 */
package com.seldaria.jmdata.comman;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件注入器，负责在创建事件时，自动添加全局参数<p>
 */
public class EventInjectManager {

	private static Map<String,Object> map = new HashMap<String,Object>();

	public static void add(String k , Object v)
	{
		map.put(k,v);
	}

	public static boolean remove(String k)
	{
		try {
			map.remove(k);
		}catch (Exception e)
		{
			return false;
		}

		return true;
	}

	protected static void addGlobalParams(Event e)
	{
		if (null == e)
		{
			return;
		}

		e.add(map);
	}
}
