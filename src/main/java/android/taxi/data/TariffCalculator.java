/*
 * Computes a taxi fare from the points a trip has passed through, sorting each point into a city
 * zone (a zone whose name is all digits), a suburb zone, or outside both. apply is the entry
 * point: the first call runs calcSafe synchronously; later calls run it on MainService and wait up
 * to 500 ms. calcSafe adds anchor destinations to pendingPoints and calls calcRoute, which chooses
 * anchor points and groups them, prices each pair of anchors by route type, and then halves some
 * segments, adds detours, waiting time and accumulated per-km cost, storing the result in
 * lastCost. Road distances come from routeBetween, which tries the SQLite ROUTECACHE (exact hash,
 * then a near match), then the taxi server, then Google directions. lastRouteTime, set by both
 * network fetches, limits how often calcRoute recomputes.
 */
package android.taxi.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.taxi.AppConfig;
import android.taxi.TaxiAppController;
import android.taxi.activities.TaxometrWin;
import android.taxi.activities.WinManager;
import android.taxi.meter.Taxometer;
import android.taxi.services.MainService;
import android.taxi.util.PolygonList;
import android.taxi.util.PolygonLocator;
import android.taxi.util.TaxiPolygon;
import android.util.Log;

import app.directions.DirectionsResponse;
import app.directions.GeoPoint;
import app.directions.ParamMap;
import app.directions.Utils;
import app.json.JsonArrays;
import app.json.JsonObjects;
import app.json.JsonPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Расчет стоимости поездки
 */
public class TariffCalculator extends RouteModifier
{
	/**
	 * Statuses that keep a directions response out of ROUTECACHE in routeBetween; a failing status
	 * not listed here is still cached before routeBetween throws.
	 */
	public static final HashSet<String> errorStatuses = new HashSet<>();
	static
	{
		errorStatuses.addAll(
			Arrays.asList(
				"OVER_QUERY_LIMIT", "REQUEST_DENIED",
				"UNKNOWN_ERROR", "NOT_FOUND_IN_CACHE"
			)
		);
	}

	// Точка центра по умолчанию
	public static final GeoPoint defaultPoint = new GeoPoint(43.797279, 131.951753);

	// Хранилище тарифов для городов
	public static class Tariff
	{
		/**
		 * code is compared with an endpoint's zone name in tariffsBetween; zone is compared with
		 * the names of zones along the road route in findTariff; surcharge is what suburbSurcharge
		 * returns on a match.
		 */
		public String  code, zone;
		public double  surcharge; // Добавка к пригороду в рублях

		public Tariff(String code, String zone, double surcharge)
		{
			this.code      = code;
			this.zone      = zone;
			this.surcharge = surcharge;
		}
	}
	/**
	 * Static table read only through tariffsBetween and findTariff. One code may appear with
	 * several zones (for example "17" with three), and the first of those zones met along the road
	 * route decides the surcharge.
	 */
	public static final ArrayList<Tariff> tariffs = new ArrayList<>();
	static
	{
		tariffs.add(new Tariff("12", "3км", 0));
		tariffs.add(new Tariff("37", "3км", 0));
		tariffs.add(new Tariff("11", "27", 0));
		tariffs.add(new Tariff("21", "27", 0));
		tariffs.add(new Tariff("17", "27", 0));
		tariffs.add(new Tariff("28", "27", 0));
		tariffs.add(new Tariff("17", "3км", 0));
		tariffs.add(new Tariff("28", "3км", 0));
		tariffs.add(new Tariff("17", "мро юр кол", 0));
		tariffs.add(new Tariff("28", "мро юр кол", 0));
		tariffs.add(new Tariff("44", "35", 10));
		tariffs.add(new Tariff("13", "35", 10));
		tariffs.add(new Tariff("25", "35", 10));
		tariffs.add(new Tariff("33", "35", 10));
		tariffs.add(new Tariff("24", "35", 10));
		tariffs.add(new Tariff("43", "35", 20));
		tariffs.add(new Tariff("16", "35", 20));
		tariffs.add(new Tariff("32", "35", 20));
		tariffs.add(new Tariff("42", "35", 30));
		tariffs.add(new Tariff("7", "Тимирязевка", 10));
		tariffs.add(new Tariff("8", "Тимирязевка", 10));
	}

	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(TariffCalculator.class);

	/**
	 * Отдельный класс для каждой точки маршрута
	 */
	private class RoutePoint extends GeoPoint
	{
		/**
		 * Отклонение от маршрута через эту точку (км)
		 */
		private double cost = 0;

		/**
		 * Зона, в которой находится точка
		 */
		private TaxiPolygon zone = null;

		/**
		 * Объект расчета тарифа
		 */
		private TariffZone calc = null;

		/**
		 * Начальная точка маршрута
		 */
		private boolean pinned = false;

		/**
		 * Конечная (пользовательская) точка маршрута
		 */
		private boolean forced = false;

		/**
		 * Точка привязана к опорной точке группы
		 */
		private boolean visited = false;

		/**
		 * Опорная точка группы
		 */
		private RoutePoint prev = null;

		/**
		 * Стоимость для точки расчитана
		 */
		private boolean done = false;

		/**
		 * Порядковый номер
		 */
		private int order = 0;

		/**
		 * Each calcRoute builds fresh RoutePoints, so cost, zone and flags are per-calculation
		 * state and never leak into pendingPoints.
		 */
		public RoutePoint(GeoPoint p)
		{
			super(p);
		}

		public int getOrder()
		{
			return order;
		}

		public void setVisited(boolean visited)
		{
			this.visited = visited;
		}

		public void setPrev(RoutePoint prev)
		{
			this.prev = prev;
		}

		/**
		 * A detour longer than 2.8 km promotes the point to an anchor. The flag is only ever set
		 * here, never cleared, so a later smaller cost (from redistributeCost) leaves an earlier
		 * promotion in place.
		 */
		public void setCost(double cost)
		{
			this.cost = cost;

			if (cost > 2.8)
			{
				setExtra(true);
			}
		}

		public void setOrder(int order)
		{
			this.order = order;
		}

		public void setCalc(TariffZone calc)
		{
			this.calc = calc;
		}

		public void setZone(TaxiPolygon zone)
		{
			this.zone = zone;
		}

		public double getCost()
		{
			return cost;
		}

		public void setDone(boolean done)
		{
			this.done = done;
		}

		public void setPinned(boolean pinned)
		{
			this.pinned = pinned;
		}

		/**
		 * True only for a non-null string made entirely of ASCII digits; isCity uses this to
		 * recognise city tariff zones.
		 */
		private boolean isDigits(String input)
		{
			if (input == null)
			{
				return false;
			}

			char[] chars = input.toCharArray();
			for (char ch : chars)
			{
				if ((ch < '0') || (ch > '9'))
				{
					return false;
				}
			}

			return true;
		}

		/**
		 * Расчитывает стоимость поездки до города
		 */
		public float getRouteCost() throws IOException
		{
			// Для города не считаем
			if (isCity())
			{
				return 0;
			}

			// Есть локальный тариф
			if ((zone != null) && (zone.getCostMin() != null))
			{
				// A zone's own minimum cost takes priority over any navigation distance.
				return zone.getCostMin();
			}

			// По данным навигатора
			double dist = findRoute(this, defaultPoint, null).getDistance();
			// Priced at detourFee per km, for example 12.5 km * 20 = 250.
			return (float) (dist * detourFee);
		}

		/**
		 * Converts the detour in km to whole 0.7 km units, rounded up and capped at maxFeeUnits,
		 * at 10 per unit. Examples: 1.5 km gives ceil(2.14) = 3 units = 30; any cost at or below
		 * zero becomes 0.01, so 1 unit = 10; anything over 2.8 km is capped at 40.
		 */
		public double estimatedFee()
		{
			double x = cost;

			// Нулевое отклонение считаем минимальным
			if (x <= 0.0)
			{
				x = 0.01;
			}

			// Одна подача это 0.7км
			return Math.min(Math.ceil(x / feeUnitKm),
				maxFeeUnits)
				* 10;
		}

		public boolean isVisited()
		{
			return visited;
		}

		public TariffZone getCalc()
		{
			return calc;
		}

		public RoutePoint getPrev()
		{
			return prev;
		}

		public TaxiPolygon getZone()
		{
			return zone;
		}

		public String getZoneName()
		{
			return (zone == null) ? null : zone.getName();
		}

		public boolean isCityOrSuburb()
		{
			return isCity() || isSuburb();
		}

		public boolean isSuburb()
		{
			return (zone != null) && zone.isSuburb();
		}

		/**
		 * A point without a resolved zone is neither city nor suburb, so it counts as outside.
		 */
		public boolean isOutside()
		{
			return !isCityOrSuburb();
		}

		/**
		 * City status depends only on the zone name being all digits, not on any polygon flag.
		 */
		public boolean isCity()
		{
			return isDigits((zone == null) ? null : zone.getName());
		}

		public boolean isDone()
		{
			return done;
		}

		public boolean isPinned()
		{
			return pinned;
		}

		public boolean isForced()
		{
			return forced;
		}

		public void setForced(boolean forced)
		{
			this.forced = forced;
		}
	}

	/**
	 * Тип маршрута (двух точек)
	 */
	private enum RouteType
	{
		/**
		 * routeType returns UNKNOWN only when the first point is null and the second is a city
		 * point.
		 */
		OUT, SUBURB, CITY, UNKNOWN
	}

	/**
	 * Хранилище расчета стоимости для двух точек
	 */
	private class CostSegment
	{
		private RoutePoint from, to;
		private double     cost;
		private String     description;

		/**
		 * Building a segment marks both ends done, and later passes in calcRoute use that mark to
		 * skip points that are already priced.
		 */
		public CostSegment(
			int unused,
			RoutePoint from,
			RoutePoint to,
			double cost,
			String description)
		{
			this.to          = to;
			this.from        = from;
			this.cost        = cost;
			this.description = description;

			if (from != null)
			{
				from.setDone(true);
			}

			if (to != null)
			{
				to.setDone(true);
			}
		}

		public double getCost()
		{
			return cost;
		}

		public void setCost(double cost)
		{
			this.cost = cost;
		}

		public void setDescription(String description)
		{
			this.description = description;
		}

		public RoutePoint getTo()
		{
			return to;
		}

		public RoutePoint getFrom()
		{
			return from;
		}

		public String getDescription()
		{
			return description;
		}

		/**
		 * Worked out from the endpoints each time it is called, so it reflects their current zone
		 * classes.
		 */
		public RouteType getType()
		{
			return routeType(from, to);
		}
	}

	/**
	 * Точки, которые были между запросами
	 */
	private final List<GeoPoint> pendingPoints = Collections.synchronizedList(new LinkedList<GeoPoint>());

	/**
	 * Первый раз
	 */
	private boolean firstCall = true;

	/**
	 * Стоимость поездки
	 */
	private int lastCost = Math.round(100.0f * AppConfig.minimalCost);

	/**
	 * Время последнего маршрута
	 */
	private long lastRouteTime = 0;

	/**
	 * Минимальный интервал между запросами маршрута
	 */
	private final long routeTimeoutMs = AppConfig.isTestCall()
		? 5000L : 15000L;

	// Константы
	// -----------------------------------------------------------------------------------------
	// Длина одной подачи (км)
	private final double feeUnitKm = 0.7;

	/**
	 * Cap on units in estimatedFee, so one intermediate stop adds at most 40.
	 */
	private final double maxFeeUnits = 4;

	private final double suburbFee = 10; // Бортовой пригород
	/**
	 * Per-km price for the detour to an out-of-town point attached to an anchor (addOutDetour and
	 * the paid detour in calcRoute), unless the anchor zone's detour table overrides it.
	 */
	private final double outFee    = 15; // Бортовой
	/**
	 * Per-km price applied by getRouteCost to the road distance from a point to defaultPoint.
	 */
	private final double detourFee = 20; // Объезд

	// Тэгирование
	// ---------------------------------------------------------------------------------------------
	private final String tag = getClass().getSimpleName();

	/**
	 * Флаг расчитывается маршрут
	 */
	private final ParamMap<Boolean> busyFlag = ParamMap.of("val", false);

	// Накопленная стоимость пройденных км
	// ---------------------------------------------------------------------------------------------
	private volatile double extraCost = 0;

	// Общие данные
	// ---------------------------------------------------------------------------------------
	private final RouteType[][] routeTypeMatrix =
	{
		// CITY, SUBURB, OUT
		{ RouteType.CITY, RouteType.SUBURB, RouteType.OUT },
		// SUBURB (С CITY, SUBURB, OUT)
		{ RouteType.SUBURB, RouteType.SUBURB, RouteType.OUT },
		// OUT (С CITY, SUBURB, OUT)
		{ RouteType.OUT, RouteType.OUT, RouteType.OUT }
	};

	// Последний расчет стоимости
	// ---------------------------------------------------------------------------------------------
	public volatile long   lastCalcTime = System.currentTimeMillis();
	/**
	 * Human-readable breakdown set at the end of each successful calcRoute: rounded segment costs,
	 * accumulated km cost, waiting cost and the point map.
	 */
	public volatile String lastSummary  = null;


	/**
	 * Transit point used when a leg crosses the city; it gets its zone and tariff grid in the
	 * constructor so city branches can call getCalc on it.
	 */
	private final RoutePoint          centerPoint;
	/**
	 * Opened writable in the constructor and closed only in finalize; every cache method uses it.
	 */
	private final SQLiteDatabase      database;
	private final PolygonLocator      zoneResolver;
	private final JSONObject          rateSchedule;

	//=============================================================================================
	//
	//=============================================================================================
	public TariffCalculator(PolygonList points, JSONObject js)
	{
		logger.debug("new TOTariff3()");

		// rateSchedule must be present; the TariffZone for centerPoint below is built from it.
		if (js == null)
		{
			throw new NullPointerException("rateSchedule is null");
		}

		zoneResolver    = new PolygonLocator(points);
		rateSchedule    = js;
		// The cache helper is created from whatever activity WinManager reports as current.
		database        = new RouteCacheHelper(WinManager.getCurrentActivity()).getWritableDatabase();
		centerPoint     = new RoutePoint(defaultPoint);
		// defaultPoint must fall inside a known polygon, because the next line calls getName on
		// the zone found here.
		centerPoint.setZone(zoneResolver.find(centerPoint));
		centerPoint.setCalc(new TariffZone(js, centerPoint.getZone().getName()));
	}

	/**
	 * Получить стоимость маршрута от всех точек плюс точки возврата в город
	 */
	private double routeCost(
		RoutePoint src, RoutePoint dst, List<RoutePoint> points, JSONObject route)
		throws IOException
	{
		double cost = 0;

		// The same route object is passed as info for every leg except the final one, which gets
		// null.
		if (route == null)
		{
			route = new JSONObject();
		}

		// Chains legs src -> p1 -> ... -> pn and adds the leg pn -> dst; for example A to B via
		// [X] is segmentCost(A, X) + segmentCost(X, B), in km.
		for (RoutePoint point : points)
		{
			cost += segmentCost(src, point, route);
			src   = point;
		}

		return cost + segmentCost(src, dst, null);
	}

	/**
	 * Расстояние между точками
	 */
	public static double kmBetween(GeoPoint p1, GeoPoint p2)
	{
		// Одинаковые точки
		if ((p1.lat == p2.lat) && (p1.lng == p2.lng))
		{
			// Identical coordinates return 0 without any trigonometry.
			return 0;
		}

		// Haversine formula with a mean Earth radius of 6371 km; 0.01 degree of latitude comes out
		// at about 1.11 km.
		double R    = 6371;
		double lat1 = p1.lat * (Math.PI / 180.0);
		double lon1 = p1.lng * (Math.PI / 180.0);
		double lat2 = p2.lat * (Math.PI / 180.0);
		double lon2 = p2.lng * (Math.PI / 180.0);

		double a = Math.pow(Math.sin((lat1 - lat2) / 2.0), 2)
			+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon1 - lon2) / 2.0), 2);
		return 2.0 * Math.asin(Math.sqrt(a)) * R;
	}

	/**
	 * Расчет стоимости по накопленным точкам
	 */
	private boolean calcRoute(TariffValues tmp, JSONObject info) throws IOException
	{
		// Точка назначения
		GeoPoint dst = (GeoPoint) tmp.zones.get("point_dst");
		// Without a destination there is nothing to price, and lastCost stays as it was.
		if (dst == null)
		{
			return false;
		}

		// Сохраняем зону
		putDestinationZone(tmp, info);

		// Определяем зону
		if (zoneResolver.find(dst) == null)
		{
			// A destination outside every polygon stops the calculation; apply has already copied
			// the previous lastCost into tmp.
			return false; // Зона не найдена. Что то не так.
		}

		// Пересчитываем только по таймауту или для опорной точки
		if (!isRouteTimeout() && !dst.getExtra())
		{
			// Throttle: a recompute runs only when routeTimeoutMs has passed since the last
			// network fetch, or when the destination is an anchor. Cache hits do not move
			// lastRouteTime.
			return false;
		}

		// Сохраненные точки плюс текущую
		// ----------------------------------------------------------------------------------------
		final LinkedList<RoutePoint> points = new LinkedList<>();
		// Stored anchor destinations come first, in order, and the current destination is appended
		// as the final point.
		for (GeoPoint p : pendingPoints)
		{
			points.add(new RoutePoint(p));
		}
		points.add(new RoutePoint(dst));

		// Определить тарифные зоны
		// ----------------------------------------------------------------------------------------
		int order = 0;
		for (RoutePoint point : points)
		{
			// Определяем зону по точке
			point.setOrder(++order);
			// Anchors are chosen again from scratch on each run, from the detour costs computed
			// below.
			point.setExtra(false);
			point.setZone(zoneResolver.find(point));

			// Создаем расчетку
			if (point.isCity())
			{
				// Only city points get a TariffZone; addCityCost and suburbSurcharge call getCalc
				// on city endpoints only.
				point.setCalc(new TariffZone(rateSchedule, point.getZone().getName()));
			}
		}

		// Отклонение для средней точки каждой тройки
		// ----------------------------------------------------------------------------------------
		SlidingWindow<RoutePoint> window = new SlidingWindow<>();
		// Each full window of three consecutive points gives the middle point's detour: how much
		// farther the trip is when it goes through that point than straight from the oldest to the
		// latest.
		for (RoutePoint p : points)
		{
			if (!window.push(p))
			{
				continue;
			}

			double cost = detourCost(window.oldest,
				window.middle, window.latest, null);

			// setCost promotes the middle point to an anchor when this detour exceeds 2.8 km.
			window.middle.setCost(cost);
		}

		// Начальная точка всегда фиксированная
		// ----------------------------------------------------------------------------------------
		RoutePoint first = points.getFirst();

		// Последняя точка это пользовательская точка и она тоже всегда фиксированная
		// ----------------------------------------------------------------------------------------
		RoutePoint last = points.getLast();

		// The first point is always a pinned anchor and the last always a forced anchor, and
		// attachGroup prefers these as group anchors.
		first.setExtra(true);
		first.setPinned(true);

		last.setExtra(true);
		last.setForced(true);

		// Группируем точки
		// ----------------------------------------------------------------------------------------
		while (mergeOnce(points))
		{
		}

		// The mergeOnce loop above keeps promoting the most deviating point of long non-anchor
		// runs until a pass adds no anchor. groupPoints then attaches out-of-town anchors to one
		// anchor per group.
		groupPoints(points);

		// Стоимость между опорными точками
		// ----------------------------------------------------------------------------------------
		LinkedList<RoutePoint> finalPoints = new LinkedList<>();
		LinkedList<CostSegment> sequence   = new LinkedList<>();

		// finalPoints only feeds the anchor and non-anchor counts in the log line.
		for (RoutePoint point : points)
		{
			if (point.getExtra())
			{
				finalPoints.add(point);
			}
		}
		// Добавляем цену между точками
		RoutePoint prev = null;
		// Consecutive anchors that are not attached to another anchor are priced pairwise by route
		// type, for example anchors A, B(visited), C give one segment A -> C.
		for (RoutePoint point : points)
		{
			if (!point.getExtra())
			{
				continue;
			}
			if (point.isVisited())
			{
				continue;
			}

			if (prev != null)
			{
				addCostForPair(sequence, prev, point);
			}

			prev = point;
		}

		// Итого (борт)
		// ----------------------------------------------------------------------------------------
		prev = null;
		// Outside or suburb anchors not yet in any segment get their own "out" segment at their
		// distance price. Its from point is the previous anchor handled in this pass, or null for
		// the first.
		for (RoutePoint point : points)
		{
			if (!point.getExtra())
			{
				continue;
			}
			if (point.isDone())
			{
				continue;
			}

			if ((point.isOutside() || point.isSuburb()) && !point.isVisited())
			{
				CostSegment segment = new CostSegment(0, prev, point, point.getRouteCost(), "out");
				sequence.add(segment);
				point.setDone(true);
			}

			prev = point;
		}

		// Все участки, кроме самого дорогого и бортовых, считаем за половину
		// ----------------------------------------------------------------------------------------
		CostSegment maxCs = maxCostEntry(sequence);
		for (CostSegment cs : sequence)
		{
			if (cs == maxCs)
			{
				continue;
			}
			if (cs.getType() == RouteType.OUT)
			{
				continue;
			}

			cs.setCost(cs.getCost() / 2);
		}

		// Обратные маршруты
		// ----------------------------------------------------------------------------------------
		addBackRoutes(sequence);

		// Объезд по маршруту
		// ----------------------------------------------------------------------------------------
		prev = null;
		// Attached points are priced as detours from their anchor, and plain non-anchor points add
		// an estimatedFee stop charge; unattached anchors add nothing here.
		for (RoutePoint p : points)
		{
			if (p.isVisited())
			{
				addOutDetour(sequence, prev, p);
			}
			else if (!p.getExtra())
			{
				double cost = p.estimatedFee();
				sequence.add(new CostSegment(0, prev, p, cost, "zaezd"));
			}

			prev = p;
		}

		// Ищем объезд по точкам
		// ----------------------------------------------------------------------------------------
		prev = null;
		// Attached outside points still not done are priced here. If one lies within 0.1 km of the
		// previous point it is free; otherwise the detour from its anchor via centerPoint is
		// charged at outFee. prev only advances past points that are not done.
		for (RoutePoint p : points)
		{
			if (p.isDone())
			{
				continue;
			}

			if (p.isOutside() && p.isVisited())
			{
				if ((prev != null)
					&& (kmBetween(prev, p) <= 0.1))
				{
					sequence.add(new CostSegment(0, p.getPrev(), p, 0,
						"uncalculated out detour (free)"));

					p.setDone(true);
				}
				else
				{
					// Бесплатного объезда нет
					double cost = detourCost(p.getPrev(), p, centerPoint, null) * outFee;

					// Если есть кастомный - берем его
					HashMap<String, Float> detours = p.getPrev().getZone().getDetours();
					// A detour price listed in the anchor zone's table for this point's zone
					// replaces the per-km figure.
					String name = p.getZoneName();
					if ((detours != null) && detours.containsKey(name))
					{
						cost = detours.get(name);
					}

					CostSegment segment = new CostSegment(
						0,
						p.getPrev(),
						p,
						cost,
						"uncalculated out detour (paid)"
					);

					sequence.add(segment);
				}
			}
			prev = p;
		}

		// Итоговая стоимость
		// ----------------------------------------------------------------------------------------
		double cost = 0;
		// The segment total is in currency units, not hundredths.
		for (CostSegment cs : sequence)
		{
			cost += cs.getCost();
		}

		double hcost = timeCost(tmp);
		// Converted to integer hundredths, for example 250.5 + 12.3 + 40 = 302.8 gives 30280.
		lastCost           = Math.round((float) (cost + hcost + extraCost) * 100.0f);
		tmp.totalCost = lastCost;

		// Строка статусов точек
		// ----------------------------------------------------------------------------------------
		StringBuilder pmap = new StringBuilder();

		// Point map with one entry per point: "o" for outside or "c" otherwise, then "2" if
		// attached, "1" if anchor, "0" if plain, for example "c1,o0,o2,c1".
		for (RoutePoint p : points)
		{
			pmap.append(p.isOutside() ? "o" : "c");

			if (p.isVisited())
			{
				pmap.append("2");
			}
			else
			{
				pmap.append(p.getExtra() ? "1" : "0");
			}
			pmap.append(",");
		}
		// Drops the trailing comma; the list always holds at least the destination, so the string
		// is never empty.
		String polyCode = pmap.substring(0, pmap.length() - 1);

		// The map is also returned to the caller through info.
		info.put("pm", polyCode);

		// Лог
		// ----------------------------------------------------------------------------------------
		Log.i(tag, String.format("cost: %.0f, wp: %d, wop: %d, pmap: %s", tmp.totalCost / 100.0f,
			finalPoints.size(), (points.size() - finalPoints.size()), polyCode));

		logPoints(points);
		logCostList(sequence);

		lastCalcTime = System.currentTimeMillis();
		// Uses the waiting cost and accumulated km cost from this run, so the summary matches the
		// figures in lastCost.
		lastSummary = String.format(
			"%s / км. %.0f р. / ож. %.0f р. | %s",
			formatCosts(sequence), extraCost, hcost, polyCode);

		return true;
	}

	/**
	 * Rounds each segment to whole units and joins them with " / ", for example 75.4 and 300 give
	 * "75 р. / 300 р.".
	 */
	private String formatCosts(LinkedList<CostSegment> sequence)
	{
		StringBuilder sb = new StringBuilder();
		LinkedList<Integer> costs = new LinkedList<>();

		for (CostSegment segment : sequence)
		{
			costs.add((int) Math.round(segment.getCost()));
		}

		boolean first = true;
		for (int cost : costs)
		{
			if (first)
			{
				first= false;
			}
			else
			{
				sb.append(" / ");
			}

			sb.append(cost).append(" р.");
		}

		return sb.toString();
	}

	private void addCostForPair(
		LinkedList<CostSegment> sequence, RoutePoint p1, RoutePoint p2)
		throws IOException
	{
		// Chooses the pricing rule from the zone classes of both ends, as laid out in
		// routeTypeMatrix.
		RouteType type = routeType(p1, p2);
		switch (type)
		{
			case CITY:
				addCityCost(sequence, p1, p2);
				break;

			case SUBURB:
				addSuburbCost(sequence, p1, p2);
				break;

			case OUT:
				addOutCost(sequence, p1, p2);
				break;

			// UNKNOWN produces no segment, so the pair adds nothing to the total.
			case UNKNOWN:
				Log.e(tag, "calculateCost semantic error");
				break;
		}
	}

	private void logPoint(RoutePoint point)
	{
		String message;
		// Segments may have a null from point (the first standalone "out" segment), so null has to
		// be handled.
		if (point == null)
		{
			message = "point: null";
		}
		else
		{
			// wp is the anchor flag, o outside, od attached to an anchor, odl the detour in km.
			message = String.format(
				"[point] num: %d, pol: %-30s [%.5f,%.5f], wp: %s, o: %s, od: %s, odl: %s",
				point.getOrder(), point.getZoneName(), point.lat, point.lng,
				point.getExtra(), point.isOutside(), point.isVisited(), point.getCost());
		}

		Log.i(tag, message);
	}

	private void logCost(CostSegment segment)
	{
		logPoint(segment.getFrom());
		logPoint(segment.getTo());
		Log.i(tag, String.format("cost: %s, source: %s", segment.getCost(), segment.getDescription()));
	}

	private void logPoints(LinkedList<RoutePoint> p)
	{
		Log.i(tag, "############### POINTS ###############");

		for (RoutePoint point : p)
		{
			logPoint(point);
		}
	}

	private void logCostList(LinkedList<CostSegment> sequence)
	{
		Log.i(tag, "############### COSTLIST ###############");

		for (CostSegment segment : sequence)
		{
			logCost(segment);
		}
	}

	/**
	 * Collects the run of non-anchor points between each pair of anchors. Runs of two or more go
	 * to redistributeCost, and the method returns true if any point was promoted so the caller
	 * repeats. Because the last point is always an anchor, every run is closed by one.
	 */
	private boolean mergeOnce(LinkedList<RoutePoint> points) throws IOException
	{
		LinkedList<RoutePoint> merged = new LinkedList<>();
		boolean                result = false;
		RoutePoint             last   = null;

		for (RoutePoint point : points)
		{
			if (point.getExtra())
			{
				if (last != null)
				{
					if (merged.size() >= 2)
					{
						if (redistributeCost(last, point, merged))
						{
							result = true;
						}
					}
				}
				// A run of a single point is dropped without redistribution.
				merged.clear();
				last = point;
				continue;
			}

			merged.add(point);
		}

		return result;
	}

	/**
	 * Группирует опорные точки за городом между проездами через город
	 */
	private void groupPoints(List<RoutePoint> points) throws IOException
	{
		LinkedList<RoutePoint> group  = new LinkedList<>();
		// Stays true only while no city or suburb anchor and no border crossing has split the
		// anchor list.
		boolean                single = true;
		RoutePoint             prev   = null;

		for (RoutePoint point : points)
		{
			if (!point.getExtra())
			{
				continue;
			}

			// A city or suburb anchor, or a leg whose road route touches a digit-named zone,
			// closes the current group of outside anchors.
			if (point.isCityOrSuburb() || ((prev != null) && crossesTariffBorder(prev, point)))
			{
				attachGroup(group, false);
				group.clear();
				single = false;
			}

			// Only outside anchors join groups; city and suburb anchors just separate them.
			if (!point.isCityOrSuburb())
			{
				group.add(point);
			}

			prev = point;
		}

		// The trailing group is attached by cost only when the whole trip was never split and the
		// group has at most two points. For example, a trip entirely outside with just start and
		// end keeps the farther one as anchor.
		if (!group.isEmpty())
		{
			attachGroup(group, single && (group.size() <= 2));
		}
	}

	/**
	 * Привязывает точки группы к одной опорной точке
	 */
	private void attachGroup(LinkedList<RoutePoint> group, boolean byCostOnly) throws IOException
	{
		// A group of zero or one point has nothing to attach.
		if (group.isEmpty())
		{
			return;
		}
		if (group.size() == 1)
		{
			return;
		}

		RoutePoint anchor = null;
		for (RoutePoint point : group)
		{
			// The pinned start or forced end is preferred as the anchor when cost-only mode is
			// off.
			if ((!byCostOnly && point.isPinned() && !point.isSuburb())
				|| (!byCostOnly && point.isForced() && !point.isSuburb()))
			{
				anchor = point;
				break;
			}
		}

		// Иначе самая дальняя от города точка
		if (anchor == null)
		{
			// Otherwise the point with the highest getRouteCost wins, the earliest one on ties;
			// each comparison may need a road route.
			anchor = group.getFirst();
			for (RoutePoint point : group)
			{
				if (point.getRouteCost() > anchor.getRouteCost())
				{
					anchor = point;
				}
			}
		}

		// Every other member becomes attached: marked visited with prev pointing to the anchor,
		// and later priced as a detour from it.
		for (RoutePoint point : group)
		{
			if (point == anchor)
			{
				continue;
			}

			point.setVisited(true);
			point.setPrev(anchor);
		}
	}

	/**
	 * Стоимость ожидания
	 */
	private double timeCost(TariffValues tariff)
	{
		// If any link in the tariff or meter chain is missing, waiting costs nothing.
		if ((tariff == null) || (tariff.tariff == null) || (tariff.tariff.owner == null)
			|| (tariff.tariff.computed == null) || (tariff.tariff.snapshot == null))
		{
			return 0;
		}

		// Scales hourlyRate down by 100 and then by 3600 per unit of stay time; for example, stay
		// 600 and hourlyRate 30000 give 600 * 0.0833 = 50.
		return tariff.tariff.owner.getStayTime() * (tariff.hourlyRate / 100.0 / 3600.0);
	}

	/**
	 * Стоимость участка с пригородом
	 */
	private void addSuburbCost(
		LinkedList<CostSegment> sequence, RoutePoint p1, RoutePoint p2)
		throws IOException
	{
		// Two suburb points whose road route touches a city zone are split at centerPoint, and
		// each half then lands in a city-suburb branch below.
		if (p1.isSuburb() && p2.isSuburb())
		{
			// Через город - считаем через центр
			if (crossesTariffBorder(p1, p2))
			{
				addSuburbCost(sequence, p1, centerPoint);
				addSuburbCost(sequence, centerPoint, p2);
				return;
			}

			// пригород-пригород без города - стоимость наибольшего из двух
			RoutePoint rp = (p2.getRouteCost() > p1.getRouteCost()) ? p2 : p1;
			CostSegment cs = new CostSegment(
				0, p1, p2, rp.getRouteCost(), "suburb2suburb");
			sequence.add(cs);
			return;
		}

		// город-пригород - сумма по пригороду
		if (p1.isCity() && p2.isSuburb())
		{
			// City to suburb is the suburb's distance price plus any surcharge for the route.
			double surcharge = suburbSurcharge(p1, p2);
			double cost = p2.getRouteCost() + surcharge;
			CostSegment cs = new CostSegment(0, p1, p2, cost, "city2suburb");
			sequence.add(cs);
			return;
		}

		if (p1.isSuburb() && p2.isCity())
		{
			double surcharge = suburbSurcharge(p1, p2);
			double cost = p1.getRouteCost() + surcharge;
			CostSegment cs = new CostSegment(0, p1, p2, cost, "suburb2city");
			sequence.add(cs);
			return;
		}

		// Any other combination of classes only logs and adds no segment.
		Log.e(tag, "calculateSuburb sematic error");
	}

	/**
	 * Стоимость по тарифной сетке между городскими зонами
	 */
	private void addCityCost(LinkedList<CostSegment> sequence, RoutePoint p1, RoutePoint p2)
	{
		// City to city comes from the tariff grid between the two zones' TariffZone objects, so
		// both points need a calc.
		double cost = p1.getCalc().getCostTo(p2.getCalc()).floatValue();
		sequence.add(new CostSegment(0, p1, p2, cost, "city2city"));
	}

	private void addOutCost(LinkedList<CostSegment> sequence, RoutePoint p1, RoutePoint p2)
		throws IOException
	{
		// Один из концов в пригороде
		if (p1.isSuburb() || p2.isSuburb())
		{
			// Если маршрут проходит через город, то используем центр как транзитную
			// точку для расчета (откуда-то до центра)
			if (crossesTariffBorder(p1, p2))
			{
				// Пригород-Борт - 1) sum(ПРИГОРОД) от p1 до центра города
				//                 2) sum(БОРТ) от центра до p2
				if (p1.isSuburb() && p2.isOutside())
				{
					addSuburbCost(sequence, p1, centerPoint);
					addOutCost(sequence, centerPoint, p2);
					return;
				}

				// Борт-Пригород - 1) sum(БОРТ) от p1 до центра города
				//                 2) sum(ПРИГОРОД) от центра до p2
				if (p1.isOutside() && p2.isSuburb())
				{
					addOutCost(sequence, p1, centerPoint);
					addSuburbCost(sequence, centerPoint, p2);
					return;
				}
			}
			else
			{
				// Пригород-Борт
				if (p1.isSuburb() && p2.isOutside())
				{
					// Without a city crossing, only the outside end's distance price is charged.
					CostSegment cs = new CostSegment(0, p1, p2, p2.getRouteCost(), "suburb2out");
					sequence.add(cs);
					return;
				}

				// Борт-Пригород
				if (p1.isOutside() && p2.isSuburb())
				{
					CostSegment cs = new CostSegment(0, p1, p2, p1.getRouteCost(), "out2suburb");
					sequence.add(cs);
					return;
				}
			}
		}

		// Город-Борт
		if (p1.isCity() && p2.isOutside())
		{
			// City to outside: the outside point's distance price plus the surcharge.
			double surcharge = suburbSurcharge(p1, p2);
			double cost = p2.getRouteCost() + surcharge;
			CostSegment cs = new CostSegment(0, p1, p2, cost, "city2out");
			sequence.add(cs);
			return;
		}

		// Борт-Город
		if (p1.isOutside() && p2.isCity())
		{
			double surcharge = suburbSurcharge(p1, p2);
			double cost = p1.getRouteCost() + surcharge;
			CostSegment cs = new CostSegment(0, p1, p2, cost, "out2city");
			sequence.add(cs);

			p1.setDone(true);
			p2.setDone(true);
			return;
		}

		// Борт-Борт через город - через центр
		if (p1.isOutside() && p2.isOutside() && crossesTariffBorder(p1, p2))
		{
			// Two outside points whose route crosses the city become out2city plus city2out via
			// centerPoint.
			addOutCost(sequence, p1, centerPoint);
			addOutCost(sequence, centerPoint, p2);
			return;
		}

		// Outside to outside without a city crossing adds no segment.
		Log.e(tag, "calculateOut sematic error");
	}

	/**
	 * Удлинение маршрута при проезде через группу точек
	 */
	private double routeDiff(RoutePoint p1, RoutePoint p2, List<RoutePoint> pmap)
		throws IOException
	{
		// Extra km of going through the points instead of straight, for example direct 10 km and
		// via points 13.5 km give 3.5.
		JSONObject route = new JSONObject();

		double base = segmentCost(p1, p2, route);
		double cost = routeCost(p1, p2, pmap, route);

		return cost - base;
	}

	/**
	 * Пытаемся сбросить стоимость на несколько точек
	 */
	private boolean redistributeCost(RoutePoint p1, RoutePoint p2,
		LinkedList<RoutePoint> pmap) throws IOException
	{
		double distrib = routeDiff(p1, p2, pmap);

		double total = 0.0;
		for (RoutePoint point : pmap)
		{
			total += point.getCost();
		}

		double length = distrib / pmap.size();
		// When the extra distance averages under 2.8 km per point, the detours are rescaled to add
		// up to it and nothing is promoted. Example: costs 1 and 3 with 3 km extra give length 1.5
		// and avg 2, so the costs become 0.75 and 2.25.
		if (length < 2.8)
		{
			double avg = total / pmap.size();
			// Prevents a division by zero when all detours are zero.
			if (avg == 0)
			{
				return false;
			}

			for (RoutePoint p : pmap)
			{
				p.setCost((p.getCost() / avg) * length);
			}

			return false;
		}

		// Otherwise the point with the largest detour (earliest on ties) becomes an anchor, and
		// true asks mergeOnce for another pass.
		RoutePoint highest = pmap.getFirst();
		for (RoutePoint p : pmap)
		{
			if (p.getCost() > highest.getCost())
			{
				highest = p;
			}
		}

		highest.setExtra(true);
		return true;
	}

	/**
	 * Обратные маршруты считаем за половину
	 */
	private void addBackRoutes(LinkedList<CostSegment> sequence)
		throws IOException
	{
		// Walks the OUT segments in order, comparing each with the previous OUT segment, to spot
		// trips that go out and come back.
		CostSegment prev = null;

		for (CostSegment region : sequence)
		{
			if (region.getType() != RouteType.OUT)
			{
				continue;
			}

			if (prev != null)
			{
				RoutePoint p1 = prev.getFrom();
				RoutePoint p2 = region.getFrom();
				RoutePoint p3 = region.getTo();

				// A previous segment with no start (the first standalone "out") is skipped, and
				// prev stays on it because continue bypasses the update.
				if (p1 == null)
				{
					continue;
				}

				// City -> outside -> city: a trip out of town and back.
				boolean isCityPointCheck =
					p1.isCityOrSuburb() && p2.isOutside() && p3.isCityOrSuburb();

				boolean isOutPointCheck =
					p1.isOutside() && p2.isCityOrSuburb() && p3.isOutside();

				TaxiPolygon zone1 = prev.getFrom().getZone();
				TaxiPolygon zone2 = region.getTo().getZone();

				// Outside -> city -> outside that ends in the same zone or settlement it started
				// from.
				boolean isOutZoneCheck = isOutPointCheck &&
					(
					(zone1 == zone2)
					||
					((zone1 != null) && (zone2 != null) && (zone1.getSettlement() != null)
					&& zone1.getSettlement().equals(zone2.getSettlement()))
					);

				// The dearer of the two segments is halved; ties take region.
				CostSegment maxCs = (prev.getCost() > region.getCost()) ? prev : region;

				if (isCityPointCheck || isOutZoneCheck)
				{
					// A segment already halved as a return is not halved twice; the current one is
					// halved instead.
					if (maxCs.getDescription().endsWith("back"))
					{
						maxCs = region;
					}
					maxCs.setCost(maxCs.getCost() / 2);
					maxCs.setDescription(maxCs.getDescription() + " back");
					Log.i(tag, "####### BACK ROUTE ########");
					logCost(maxCs);
					Log.i(tag, "###########################");
				}
				else
				if (isOutPointCheck && !maxCs.getDescription().endsWith("back"))
				{
					// After this, prev holds the cheaper of the two segments and maxCs the dearer.
					if (maxCs != region)
					{
						prev = region;
					}

					// Uses the non-city end of each segment as the comparison point.
					RoutePoint start = prev.getFrom().isCity() ? prev.getTo() : prev.getFrom();
					RoutePoint end   = maxCs.getFrom().isCity() ? maxCs.getTo() : maxCs.getFrom();

					// Halved only when the road route from the middle point to the cheaper
					// segment's outer end passes through the dearer segment's zone or settlement.
					if (passesZone(p2, start, end.getZone()))
					{
						maxCs.setCost(maxCs.getCost() / 2);
						maxCs.setDescription(maxCs.getDescription() + " back");
						Log.i(tag, "####### BACK ROUTE (2) ########");
						logCost(maxCs);
						Log.i(tag, "###########################");
					}
				}
			}

			prev = region;
		}
	}

	/**
	 * Проверить проходит ли маршрут через центр города
	 */
	private boolean crossesZoneCheck(RoutePoint p1, RoutePoint p2)
		throws IOException
	{
		return crossesZone(p1, p2);
	}

	/**
	 * Проходит ли маршрут через центральную тарифную зону
	 */
	private boolean crossesZone(RoutePoint p1, RoutePoint p2)
		throws IOException
	{
		// True only when the road route passes a city zone whose tariff group is the centre. Null
		// points, the same zone at both ends, or a failed route give false.
		boolean crosses = false;
		if ((p1 == null) || (p2 == null))
		{
			return crosses;
		}

		if (p1.getZone() == p2.getZone())
		{
			return crosses;
		}

		JSONObject    route = new JSONObject();
		DirectionsResponse dr    = routeBetween(p1.toJsonArray(), p2.toJsonArray(), route);
		if (!dr.isOk())
		{
			return crosses;
		}

		for (GeoPoint p : dr.getPath())
		{
			TaxiPolygon tp = zoneResolver.find(p);
			if (tp == null)
			{
				continue;
			}
			if (!isDigits(tp.getName()))
			{
				continue;
			}
			// Once a centre zone is found, the remaining path points are skipped.
			if (crosses)
			{
				continue;
			}

			if ((new TariffZone(rateSchedule, tp.getName())).getGroup().isCenter())
			{
				crosses = true;
			}
		}

		return crosses;
	}

	/**
	 * Проверяет проходит ли маршрут через указанную зону
	 */
	private boolean passesZone(RoutePoint p1, RoutePoint p2, TaxiPolygon zone)
		throws IOException
	{
		if (zone == null)
		{
			return false;
		}

		// routeBetween throws IOException when no route exists, so that failure reaches the
		// caller.
		DirectionsResponse dr = routeBetween(p1.toJsonArray(), p2.toJsonArray(), new JSONObject());
		String settle = zone.getSettlement();

		for (GeoPoint p : dr.getPath())
		{
			TaxiPolygon pz = zoneResolver.find(p);
			if (pz == null)
			{
				continue;
			}
			// Matches on the same polygon or, when the target has a settlement, on any polygon of
			// that settlement.
			if (pz == zone)
			{
				return true;
			}
			if (settle == null)
			{
				continue;
			}
			if (settle.equals(pz.getSettlement()))
			{
				return true;
			}
		}

		return false;
	}

	private void addOutDetour(LinkedList<CostSegment> sequence, RoutePoint prev, RoutePoint p)
		throws IOException
	{
		// Staying in the previous point's zone, or being in a suburb, costs no detour; the point
		// is still marked done so the later detour pass skips it.
		if ((prev != null) && (prev.getZone() == p.getZone()))
		{
			p.setDone(true);
			return;
		}

		if (p.isSuburb())
		{
			p.setDone(true);
			return;
		}

		// Normally the stored window detour; a pinned or forced point has none, so its detour from
		// the anchor via centerPoint is measured instead.
		double cost = p.getCost();
		if (p.isPinned() || p.isForced())
		{
			cost = detourCost(p.getPrev(), p, centerPoint, null);
		}

		// Detours under 1 km are free.
		if (cost < 1.0)
		{
			p.setDone(true);
			return;
		}

		// For example 2.4 km * 15 = 36, unless the anchor zone's table lists this zone.
		double total           = cost * outFee;
		HashMap<String, Float> detours = p.getPrev().getZone().getDetours();
		String name            = p.getZoneName();

		if ((detours != null) && detours.containsKey(name))
		{
			total = detours.get(name);
		}

		CostSegment segment = new CostSegment(0, prev, p, total, "out detour");
		sequence.add(segment);
	}

	/**
	 * Первый запуск счетчика
	 */
	private void startMeter(TariffValues tmp)
	{
		// Runs only once per calculator: it shows waypoints and switches the meter to server cost.
		// tmp.tariff.owner must not be null.
		if (!firstCall)
		{
			return;
		}
		firstCall = false;

		// Включаем счетчик
		// ----------------------------------------------------------------------------------------
		TaxometrWin.setWaypointsVisible(true);
		Taxometer tz = tmp.tariff.owner;
		tz.setServerCost(true);
	}

	/**
	 * Останавливает счетчик, если он включен
	 */
	public static boolean tryStopMeter(TariffValues tmp)
	{
		// Returns true only when it actually switched off a running meter; apply uses that to
		// force the destination to become an anchor.
		if ((tmp == null) || (tmp.tariff == null))
		{
			return false;
		}

		if (tmp.tariff.owner == null)
		{
			return false;
		}

		// Наконец проверяем включен ли он и останавливаем его если надо
		Taxometer tz = tmp.tariff.owner;

		if (tz.isEnabled())
		{
			tz.setEnabled(false);
			return true;
		}

		return false;
	}

	/**
	 * Доплата за пригород при поездке из города или в город
	 */
	private double suburbSurcharge(RoutePoint p1, RoutePoint p2)
		throws IOException
	{
		// Takes the city end of the pair; addSuburbCost and addOutCost call this only when one end
		// is a city point.
		RoutePoint city = p1.isCity() ? p1 : p2;

		// Trips to or from a centre-group zone carry no surcharge.
		if (city.getCalc().getGroup().isCenter())
		{
			return 0;
		}

		// A table entry for one endpoint's zone, found along the route, takes priority.
		Tariff tariff = findTariff(p1, p2);
		if (tariff != null)
		{
			return tariff.surcharge;
		}

		// Without a table entry, a surcharge applies only when the route passes the central zone.
		if (!crossesZoneCheck(p1, p2))
		{
			return 0;
		}

		String category = city.getCalc().getName();
		if (category == null)
		{
			return 0;
		}

		// The first character of the tariff category name, read as a digit, sets the amount: a
		// leading 3 gives 3 * 10 + 10 = 40, and a non-digit gives 10.
		return Utils.parseIntOr(category.substring(0, 1), 0) * 10 + 10;
	}

	private Tariff findTariff(RoutePoint p1, RoutePoint p2)
		throws IOException
	{
		LinkedList<Tariff> tlist = tariffsBetween(p1, p2);
		if (tlist.isEmpty())
		{
			return null;
		}

		// Keyed by zone name, so of several candidate entries with the same zone the later one in
		// the table wins.
		HashMap<String, Tariff> tm = new HashMap<>();
		for (Tariff t : tlist)
		{
			tm.put(t.zone, t);
		}

		DirectionsResponse dr = routeBetween(
			p1.toJsonArray(), p2.toJsonArray(), new JSONObject());

		if (!dr.isOk())
		{
			return null;
		}

		// The first zone along the road path that matches a candidate entry decides the surcharge.
		for (GeoPoint p : dr.getPath())
		{
			TaxiPolygon zone = zoneResolver.find(p);
			if (zone == null)
			{
				continue;
			}

			Tariff tariff = tm.get(zone.getName());
			if (tariff != null)
			{
				return tariff;
			}
		}

		return null;
	}

	/**
	 * Keeps the table entries whose code equals either endpoint's zone name; a null name matches
	 * nothing.
	 */
	private LinkedList<Tariff> tariffsBetween(RoutePoint p1, RoutePoint p2)
	{
		String name1 = p1.getZoneName();
		String name2 = p2.getZoneName();

		LinkedList<Tariff> result = new LinkedList<>();

		for (Tariff t : tariffs)
		{
			String n = t.code;
			if (n.equals(name1) || n.equals(name2))
			{
				result.add(t);
			}
		}

		return result;
	}

	/**
	 * Returns null for an empty list and the earliest entry on ties.
	 */
	private CostSegment maxCostEntry(List<CostSegment> entries)
	{
		if (entries.isEmpty())
		{
			return null;
		}

		CostSegment max = entries.get(0);

		for (CostSegment cs : entries)
		{
			if (cs.getCost() > max.getCost())
			{
				max = cs;
			}
		}

		return max;
	}

	/**
	 * Накопление стоимости пройденных км
	 */
	@Override
	public void accumulate(double km)
	{
		// Adds distance travelled times the per-km rate of the zone at the current fix. No zone or
		// no rate adds nothing; for example 0.5 km at 18 adds 9, which is included in lastCost.
		GeoPoint point = GeoPoint.fromFix(TaxiAppController.getValidCoord());
		TaxiPolygon zone  = zoneResolver.find(point);
		if (zone == null)
		{
			return;
		}

		Float cost = zone.getCostKm();
		if (cost == null)
		{
			return;
		}

		extraCost += km * cost;
	}

	/**
	 * Same digit-only test as in RoutePoint, for zones found along road paths.
	 */
	private boolean isDigits(String input)
	{
		if (input == null)
		{
			return false;
		}

		char[] chars = input.toCharArray();
		for (char c : chars)
		{
			if ((c < '0') || (c > '9'))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Packs values into an array for SQLite selection arguments.
	 */
	@SafeVarargs
	private final <T> T[] asArray(T... values)
	{
		return values;
	}

	/**
	 * Расстояние между точками (из пары)
	 */
	public static double kmBetween(JSONArray pair)
	{
		// Expects a two-element array of coordinate arrays, the form stored in the RCPOINTS
		// column.
		if (pair == null)
		{
			throw new NullPointerException("points is null");
		}

		return kmBetween(new GeoPoint(JsonPath.getArrayAt(pair, 0)),
			new GeoPoint(JsonPath.getArrayAt(pair, 1)));
	}

	/**
	 * Возвращает тип маршрута (двух точек)
	 */
	private RouteType routeType(RoutePoint p1, RoutePoint p2)
	{
		if (p1 == null)
		{
			// Without a start point the class depends only on the end point; a city end gives
			// UNKNOWN.
			if (p2.isOutside())
			{
				return RouteType.OUT;
			}
			if (p2.isSuburb())
			{
				return RouteType.SUBURB;
			}

			Log.e(tag, "GETROUTE TYPE UNKNOWN - return RouteType.CITY - p1 = null ");
			return RouteType.UNKNOWN;
		}

		// Index 0 is city, 1 suburb, 2 outside. In the matrix any outside end gives OUT, otherwise
		// any suburb end gives SUBURB, otherwise CITY; for example city to suburb is [0][1] =
		// SUBURB.
		int x =
			p1.isCity() ? 0 :
			p1.isSuburb() ? 1 : 2;

		int y =
			p2.isCity() ? 0 :
			p2.isSuburb() ? 1 : 2;

		return routeTypeMatrix[x][y];
	}

	// Работа с кешом
	// ---------------------------------------------------------------------------------------------
	private DirectionsResponse findRoute(GeoPoint p1, GeoPoint p2, JSONObject route) throws IOException
	{
		return routeBetween(p1.toJsonArray(), p2.toJsonArray(), route);
	}

	/**
	 * Поиск близкого маршрута в кеше
	 */
	private DirectionsResponse findNearRoute(JSONArray p1, JSONArray p2, JSONObject route)
		throws IOException
	{
		// Scans every cached row and takes the first whose start and end each lie within 0.05 km
		// of the requested points.
		final Cursor                  cursor = database.query("ROUTECACHE", null, null, null, null, null, null);
		final HashMap<String, Integer> colmap = Utils.indexMapOf(cursor.getColumnNames());
		String  data   = null;
		Integer id     = null;
		Integer use    = null;
		boolean isFind = false;

		while (cursor.moveToNext())
		{
			String pair = cursor.getString(colmap.get("RCPOINTS"));
			JSONArray pp = JsonPath.parseArray(pair);

			JSONArray ps = JsonPath.getArrayAt(pp, 0);
			JSONArray pe = JsonPath.getArrayAt(pp, 1);

			if (kmBetween(JsonArrays.of(ps, p1)) <= 0.05)
			{
				if (kmBetween(JsonArrays.of(pe, p2)) <= 0.05)
				{
					data   = cursor.getString(colmap.get("RCDATA"));
					use    = cursor.getInt(colmap.get("RCUSECOUNT"));
					id     = cursor.getInt(colmap.get("_ID"));
					isFind = true;
					break;
				}
			}
		}

		cursor.close();
		if (!isFind)
		{
			return null;
		}

		Log.i(tag, "########## NEAR ROUTE FOUND #########");
		String           json = Utils.gunzipString(data);
		DirectionsResponse dr   = new DirectionsResponse(JsonPath.parseObject(json));
		// Each hit raises the use count, which the pruning in cacheRoute reads when deciding what
		// to keep.
		ContentValues    val  = Utils.contentValuesOf("RCUSECOUNT", use + 1);
		database.update("ROUTECACHE", val, "_ID = ?", asArray(id.toString()));

		return dr;
	}

	/**
	 * Найти маршрут на сервере
	 */
	private DirectionsResponse fetchRouteFromTaxi(JSONArray p1, JSONArray p2, JSONObject route)
	{
		// Set before the request, so a failed fetch still delays the next throttled recompute.
		lastRouteTime = System.currentTimeMillis();
		String url = AppConfig.buildUrl("term_route");

		DirectionsResponse dr;
		try
		{
			dr = DirectionsResponse.fetchFromTemplate(url, p1, p2);
		}
		catch (IOException ex)
		{
			// A network failure yields null, which makes routeBetween fall back to Google.
			dr = null;
		}

		if (dr != null)
		{
			// NOT_FOUND_IN_CACHE
			if ("NOT_FOUND_IN_CACHE".equals(dr.getStatus()))
			{
				// The server reports it has no stored route, which also sends the caller on to
				// Google.
				return null;
			}

			Log.i("SQLITE", "route from taxi");
			return dr;
		}

		return null;
	}

	private DirectionsResponse fetchRouteFromGoogle(
		final JSONArray p1, final JSONArray p2, JSONObject route) throws IOException
	{
		// Marks the throttle as well; the response may carry an error status, which routeBetween
		// checks.
		lastRouteTime = System.currentTimeMillis();
		DirectionsResponse dr = DirectionsResponse.fetchRoute(p1, p2);
		Log.i("SQLITE", "route from google");
		return dr;
	}

	/**
	 * Запрашиваем маршрут между точками (кеш / сервер / гугл)
	 */
	private DirectionsResponse routeBetween(
		final JSONArray p1, final JSONArray p2, JSONObject route)
		throws IOException
	{
		// Пустой объект
		if (route == null)
		{
			route = new JSONObject();
		}

		// Проверяем кеш
		DirectionsResponse dr = getCachedRoute(p1, p2, route);

		// Есть
		if (dr != null)
		{
			// Cached responses, exact or near, are returned as they are, without a status check.
			return dr;
		}

		// Нет ищем маршрут на сервере
		dr = fetchRouteFromTaxi(p1, p2, route);

		// Если маршрута нет там, то идем еще дальше, на гугл
		if (dr == null)
		{
			// Routes fetched from Google are also posted to the taxi server in the background.
			dr = fetchRouteFromGoogle(p1, p2, route);

			// Посылаем данные на сервер
			sendRouteToServer(p1, p2, dr);
		}

		// Кешируем маршрут. но только если нет ошибки
		if (!errorStatuses.contains(dr.getStatus()))
		{
			// Anything not in errorStatuses is cached, including non-OK responses that are then
			// thrown below.
			cacheRoute(dr, route);
		}

		// Если маршрут все еще не найден
		if (!dr.isOk())
		{
			Log.e("SQLITE", "bad route");
			// Callers get an exception rather than a response without a usable route.
			throw new IOException(String.format("can't route between points %s: %s",
				JsonArrays.of(p1, p2), dr.getStatus()));
		}

		return dr;
	}

	private void sendRouteToServer(
		final JSONArray p1, final JSONArray p2, final DirectionsResponse dr)
	{
		// Posts only when the service is running and the route is OK.
		if (!MainService.isRunning())
		{
			return;
		}

		if (dr == null)
		{
			return;
		}
		if (!dr.isOk())
		{
			return;
		}

		MainService.executeScheduled(new SafeRunnable()
		{
			@Override
			public void execute() throws IOException
			{
				// The OK check is repeated inside the scheduled task before building the payload.
				if (!dr.isOk())
				{
					return;
				}

				String  url  = AppConfig.buildUrl("term_put_route");
				JSONObject route = JsonPath.parseObject(dr.getRawJson());
				Utils.postGzipJson(url, JsonObjects.of("src", p1, "dst", p2, "route", route));
			}
		});
	}

	private void cacheRoute(DirectionsResponse dr, JSONObject route)
		throws IOException
	{
		// The hash is taken from the response's URL; getCachedRoute hashes
		// DirectionsResponse.buildUrl of the points, so exact lookups hit only when both URLs are
		// identical.
		String hash   = RouteCacheHelper.md5(dr.getUrl());
		String points = JsonArrays.of(dr.getOrigin(), dr.getDestination()).toString();

		// Stores the gzipped raw JSON together with the origin and destination pair, which
		// findNearRoute reads.
		long id = database.insert("ROUTECACHE", null,
			Utils.contentValuesOf("RCHASH", hash, "RCDATA", Utils.gzipString(dr.getRawJson()), "RCPOINTS", points));

		// Каждые 50 записей удаляем старые редко используемые маршруты
		if ((id > 0) && (id % 50 == 0))
		{
			// Every 50th row id, for example 150, removes rows with id below 100 that were used at
			// most 3 times. A failed insert (id -1) never prunes.
			database.delete("ROUTECACHE", "_ID < ? and RCUSECOUNT <= ?",
				asArray(String.valueOf(id - 50), "3"));
			logApiCache();
		}
	}

	private boolean isRouteTimeout()
	{
		// With the 15000 ms interval, a fetch at time T allows the next throttled recompute after
		// T + 15000.
		return System.currentTimeMillis() > (lastRouteTime + routeTimeoutMs);
	}

	private DirectionsResponse getCachedRoute(
		final JSONArray p1, final JSONArray p2, JSONObject route) throws IOException
	{
		final String                  url    = DirectionsResponse.buildUrl(p1, p2);
		final String                  hash   = RouteCacheHelper.md5(url);
		final Cursor                  cursor = database.query("ROUTECACHE", null, "RCHASH = ?", asArray(hash), null, null, null);

		// An exact hash miss falls back to the near-point search.
		if (!cursor.moveToFirst())
		{
			cursor.close();
			return findNearRoute(p1, p2, route);
		}

		final HashMap<String, Integer> colmap = Utils.indexMapOf(cursor.getColumnNames());

		String           data   = cursor.getString(colmap.get("RCDATA"));
		String           json   = Utils.gunzipString(data);
		Integer          use    = cursor.getInt(colmap.get("RCUSECOUNT"));
		Integer          id     = cursor.getInt(colmap.get("_ID"));

		cursor.close();

		DirectionsResponse dr  = new DirectionsResponse(JsonPath.parseObject(json));
		ContentValues    val = Utils.contentValuesOf("RCUSECOUNT", use + 1);

		// Raises the use count so pruning keeps routes that are used often.
		database.update("ROUTECACHE", val, "_ID = ?", asArray(id.toString()));
		return dr;
	}

	// ---------------------------------------------------------------------------------------------
	private void logApiCache()
	{
		// Logs every cache row after a prune.
		final Cursor                  cursor = database.query("ROUTECACHE", null, null, null, null, null, null);
		final HashMap<String, Integer> colmap = Utils.indexMapOf(cursor.getColumnNames());

		while (cursor.moveToNext())
		{
			Log.i("SQLITE", String.format("_ID: %d, CREATED: %s, HASH: %s, POINTS: %s, USE: %d",
				cursor.getInt(colmap.get("_ID")),
				cursor.getString(colmap.get("RCCREATED")),
				cursor.getString(colmap.get("RCHASH")),
				cursor.getString(colmap.get("RCPOINTS"))
					.substring("http://maps.googleapis.com/maps/api/directions/json?".length()),
				cursor.getInt(colmap.get("RCUSECOUNT"))));
		}

		cursor.close();
	}

	// ---------------------------------------------------------------------------------------------
	@Override
	protected void finalize() throws Throwable
	{
		// Closes the database when the calculator is garbage-collected; close errors are ignored.
		try
		{
			database.close();
		}
		catch (Exception ex)
		{
		}

		super.finalize();
	}

	/**
	 * Проходит ли маршрут через городскую тарифную зону
	 */
	private boolean crossesTariffBorder(RoutePoint p1, RoutePoint p2)
		throws IOException
	{
		// Points in the same polygon never cross; otherwise true if any point on the road path
		// lies in a digit-named city zone.
		if (p1.getZone() == p2.getZone())
		{
			return false;
		}

		DirectionsResponse dr = routeBetween(p1.toJsonArray(), p2.toJsonArray(), new JSONObject());
		if (!dr.isOk())
		{
			return false;
		}

		for (GeoPoint p : dr.getPath())
		{
			TaxiPolygon tp = zoneResolver.find(p);
			if (tp == null)
			{
				continue;
			}
			if (!isDigits(tp.getName()))
			{
				continue;
			}

			return true;
		}

		return false;
	}

	/**
	 * Расстояние между двумя точками по маршруту
	 */
	private double segmentCost(
		GeoPoint p1, GeoPoint p2, JSONObject info) throws IOException
	{
		// Совпадающие точки
		double dist = kmBetween(p1, p2);
		// Points less than 0.1 km apart use the straight-line distance with no route lookup, for
		// example 0.05 km returns 0.05.
		if (dist < 0.1)
		{
			return dist;
		}

		DirectionsResponse dr = findRoute(p1, p2, info);
		return dr.getDistance();
	}

	/**
	 * Удлинение маршрута при заезде в промежуточную точку
	 */
	private double detourCost(GeoPoint src, GeoPoint via, GeoPoint dst, JSONObject route)
		throws IOException
	{
		// Extra km of going through via, for example 3 + 4 - 5 = 2.
		double c1 = segmentCost(src, via, route);
		double c2 = segmentCost(via, dst, route);
		double c3 = segmentCost(src, dst, route);

		return c1 + c2 - c3;
	}

	/**
	 * Сохраняем зону точки назначения
	 */
	private void putDestinationZone(TariffValues tmp, JSONObject info)
	{
		// Any failure here (missing destination or meter owner) is ignored, so pricing goes on
		// without recording the zone.
		try
		{
			GeoPoint dst = (GeoPoint) tmp.zones.get("point_dst");
			TaxiPolygon poly = zoneResolver.find(dst);

			String name = (poly == null) ? null : poly.getName();
			// The zone name, possibly null, goes to the meter's state and to info under "tz".
			tmp.tariff.owner.setState(name);
			info.put("tz", name);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Расчет стоимости с флагом занятости
	 */
	private synchronized boolean calcSafe(TariffValues tmp, JSONObject info)
	{
		Log.i(tag, "thread: " + Thread.currentThread().getName());
		// busyFlag tells apply a calculation is running so it does not wait on the future.
		synchronized (busyFlag)
		{
			busyFlag.put("val", true);
		}
		startMeter(tmp);

		boolean success = false;
		GeoPoint dst = (GeoPoint) tmp.zones.get("point_dst");

		// With no stored points yet, the first destination always becomes an anchor.
		if (pendingPoints.isEmpty())
		{
			dst.setExtra(true);
		}
		// Anchor destinations are stored permanently, so pendingPoints grows by one each time the
		// destination is an anchor.
		if (dst.getExtra())
		{
			pendingPoints.add(new GeoPoint(dst));
		}

		try
		{
			// Any exception is logged and reported as false; lastCost keeps its previous value.
			success = calcRoute(tmp, info);
		}
		catch (Exception ex)
		{
			Log.e(TariffCalculator.class.getSimpleName(), "error in calc()", ex);
		}

		synchronized (busyFlag)
		{
			busyFlag.put("val", false);
		}
		return success;
	}

	/**
	 * Пересчет стоимости с тарифной сеткой
	 */
	@Override
	public void apply(final TariffValues tmp, final JSONObject info)
	{
		// The caller gets the last known cost at once, even if the calculation below is skipped or
		// still running.
		tmp.totalCost = lastCost;

		// Нет тарифной сетки
		// ----------------------------------------------------------------------------------------
		if (rateSchedule == null)
		{
			Log.e(TariffCalculator.class.getSimpleName(), "rateSchedule is null!");
			return;
		}

		// Нужна точка назначения
		// ----------------------------------------------------------------------------------------
		GeoPoint dst = (GeoPoint) tmp.zones.get("point_dst");
		if (dst == null)
		{
			Log.i(TariffCalculator.class.getSimpleName(), "dst is null!");
			return;
		}

		// When a running meter has just been stopped, the destination becomes an anchor and is
		// priced.
		if (!dst.getExtra())
		{
			if (tryStopMeter(tmp))
			{
				dst.setExtra(true);
			}
		}

		// Считаем синхронно
		// ----------------------------------------------------------------------------------------
		if (firstCall)
		{
			// The first call prices synchronously, so startMeter runs and a cost exists before
			// background mode starts.
			calcSafe(tmp, info);
			return;
		}

		// Считаем в фоне и недолго ждем результат
		// ----------------------------------------------------------------------------------------
		Future future = MainService.submitTask(new Callable<Object>()
		{
			@Override
			public Object call()
			{
				calcSafe(tmp, info);
				return info;
			}
		});

		synchronized (busyFlag)
		{
			// If a calculation is already marked busy (possibly the task just submitted), apply
			// returns without waiting.
			if (busyFlag.getBoolean("val"))
			{
				return;
			}
		}

		try
		{
			// Waits at most 500 ms; on timeout the task keeps running in the background.
			future.get(500, TimeUnit.MILLISECONDS);
		}
		catch (TimeoutException ex)
		{
			Log.i(tag, "########### LONG CALL - SEND BACKGROUND #############");
			return;
		}
		catch (Exception ex)
		{
			Log.e(tag, "error in future.get()", ex);
			return;
		}
	}

	//---------------------------------------------------------------------------------------------
	// Getters
	//---------------------------------------------------------------------------------------------
	public int pointCount()
	{
		// Number of anchor destinations stored so far.
		return pendingPoints.size();
	}
}
