// Backend stand-in (stands in for the app's server): cars and trips.
package cn.zh.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import cn.zh.app.CmdPacket;

/**
 * Backend stand-in for cars and car-use plans (CarMgr's HTTP calls). Tables: "cars" (carid, carnumber, cartype,
 * carstartplace, carpersons, kilometer = odometer before any trip), "drivers" (driverid, drivername, carid,
 * driverphonenum), "carplans" (planid, carid, userid, username,
 * usernick, planstartdate "y/M/d H:mm:ss", plandays, plandriver, planpersons, planstartplace, planendplace,
 * plancreatetime, planremark, planstatus "False"/"True" (cancelled), startkilometer, endkilometer (only once
 * completed), planender, isfeedback, feedback).
 * Who may request cars: "userauth" of table "users" ("1"). A trip waits (待出发) until its start day, is out (外派中) from then on, and is completed (已完成) with kilometres.
 */
class CarHandlers {
	static final String OK = PlanHandlers.OK, ERROR = PlanHandlers.ERROR;
	static final String[] CAR_KEYS = { "carid", "carnumber", "cartype", "carstartplace", "carpersons" };
	static final String[] PLAN_KEYS = { "planid", "carid", "username", "planstartdate", "plandays", "plandriver",
			"planpersons", "planstartplace", "planendplace", "plancreatetime", "planremark", "planstatus",
			"startkilometer", "planender", "isfeedback" };

	static void register(Server s) {
		s.onHttp("car/list", (q, uid) -> {
			if (uid == 0) {
				return ERROR;
			}
			List<CmdPacket> out = new ArrayList<>();
			for (Map<String, String> car : s.db.table("cars")) {
				Map<String, String> m = PlanHandlers.pick(car, CAR_KEYS);
				Map<String, String> d = s.db.first("drivers", "carid", car.get("carid"));
				m.put("cardrivername", d == null ? "" : d.get("drivername"));
				Map<String, String> next = null;
				for (Map<String, String> p : plans(s, car.get("carid"))) {
					if (open(p) && (next == null || time(p).before(time(next)))) {
						next = p;
					}
				}
				if (next == null) {
					m.put("planstartdate", "0");
				} else {
					m.putAll(PlanHandlers.pick(next, PLAN_KEYS));
				}
				out.add(Server.packet("XNS_CAR", "CAR_ITEM", m));
			}
			for (Map<String, String> d : s.db.table("drivers")) {
				Map<String, String> car = s.db.first("cars", "carid", d.get("carid"));
				out.add(Server.packet("XNS_CAR", "DRIVER_ITEM", Db.row("drivername", d.get("drivername"), "driverid",
						d.get("driverid"), "carid", d.get("carid"), "carnumber", car == null ? "" : car.get("carnumber"))));
			}
			out.add(Server.packet("XNS_CAR", "USER_AUTH", Db.row("auth", auth(s, uid))));
			return out;
		});
		s.onHttp("car/plans", (q, uid) -> {
			if (uid == 0) {
				return ERROR;
			}
			List<Map<String, String>> rows = new ArrayList<>();
			String state = q.get("state"), carid = q.get("carid");
			for (Map<String, String> p : s.db.table("carplans")) {
				if ((carid == null || carid.equals(p.get("carid"))) && (state == null || state.equals(state(p)))) {
					rows.add(p);
				}
			}
			rows.sort(Comparator.comparing((Map<String, String> p) -> time(p)).reversed());
			int from = (int) Math.max(0, Server.parseLong(q.get("startrow")) - 1);
			int to = (int) Math.min(rows.size(), from + Math.max(1, Server.parseLong(q.get("pagesize"))));
			List<CmdPacket> out = new ArrayList<>();
			for (int i = from; i < to; i++) {
				out.add(plan(s, rows.get(i)));
			}
			return out;
		});
		s.onHttp("car/detail", (q, uid) -> {
			Map<String, String> p = s.db.first("carplans", "planid", q.getOrDefault("planid", ""));
			if (uid == 0 || p == null) {
				return ERROR;
			}
			List<CmdPacket> out = new ArrayList<>();
			out.add(plan(s, p));
			return out;
		});
		s.onHttp("car/driver", (q, uid) -> {
			Map<String, String> d = s.db.first("drivers", "driverid", q.getOrDefault("driverid", ""));
			if (uid == 0 || d == null) {
				return ERROR;
			}
			int times = 0;
			for (Map<String, String> p : s.db.table("carplans")) {
				if (d.get("drivername").equals(p.get("plandriver")) && !"True".equals(p.get("planstatus"))) {
					times++;
				}
			}
			List<CmdPacket> out = new ArrayList<>();
			out.add(Server.packet("XNS_CAR", "CAR_ITEM", Db.row("driverphonenum", d.get("driverphonenum"),
					"cardriverreqtimes", String.valueOf(times), "startkilometer", endKm(s, d.get("carid")))));
			return out;
		});
		s.onHttp("car/endkm", (q, uid) -> {
			if (uid == 0 || s.db.first("cars", "carid", q.getOrDefault("carid", "")) == null) {
				return ERROR;
			}
			List<CmdPacket> out = new ArrayList<>();
			out.add(Server.packet("XNS_CAR", "END_KILOMETER", Db.row("endkilometer", endKm(s, q.get("carid")))));
			return out;
		});
		s.onHttp("car/check", (q, uid) -> {
			Date start = parse14(q.get("planstartdate"));
			return uid != 0 && start != null && free(s, q.get("carid"), start, null) ? OK : ERROR;
		});
		s.onHttp("car/add", (q, uid) -> {
			Date start = parse14(q.get("planstartdate"));
			if (uid == 0 || !"1".equals(auth(s, uid)) || s.db.first("cars", "carid", q.getOrDefault("carid", "")) == null
					|| start == null || !free(s, q.get("carid"), start, null) || !valid(q)) {
				return ERROR;
			}
			Date created = parse14(q.get("plancreatetime"));
			s.db.insert("carplans", Db.row("planid", String.valueOf(s.db.nextId("carplans", "planid")), "carid",
					q.get("carid"), "userid", String.valueOf(uid), "username", q.getOrDefault("username", ""),
					"usernick", q.getOrDefault("usernick", ""), "planstartdate", new SimpleDateFormat("yyyy/M/d H:mm:ss").format(start),
					"plandays", q.get("plandays"), "plandriver", q.getOrDefault("plandriver", ""), "planpersons",
					q.get("planpersons"), "planstartplace", q.getOrDefault("planstartplace", ""), "planendplace",
					q.get("planendplace"), "plancreatetime", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(created == null ? new Date() : created),
					"planremark", q.getOrDefault("planremark", ""), "planstatus", "False", "isfeedback", "false"));
			return OK;
		});
		s.onHttp("car/update", (q, uid) -> {
			Map<String, String> p = s.db.first("carplans", "planid", q.getOrDefault("planid", ""));
			Date start = parse14(q.get("planstartdate"));
			if (uid == 0 || p == null || !open(p) || start == null || !free(s, p.get("carid"), start, p) || !valid(q)) {
				return ERROR;
			}
			p.put("planstartdate", new SimpleDateFormat("yyyy/M/d H:mm:ss").format(start));
			for (String k : new String[] { "plandays", "plandriver", "planpersons", "planstartplace", "planendplace", "planremark" }) {
				p.put(k, q.getOrDefault(k, ""));
			}
			return OK;
		});
		s.onHttp("car/cancel", (q, uid) -> {
			Map<String, String> p = s.db.first("carplans", "planid", q.getOrDefault("planid", ""));
			if (uid == 0 || p == null || !open(p)) {
				return ERROR;
			}
			p.put("planstatus", "True");
			return OK;
		});
		s.onHttp("car/complete", (q, uid) -> {
			Map<String, String> p = s.db.first("carplans", "planid", q.getOrDefault("planid", ""));
			double a, b;
			try {
				a = Double.parseDouble(q.get("startkilometer"));
				b = Double.parseDouble(q.get("endkilometer"));
			} catch (Exception e) {
				return ERROR;
			}
			if (uid == 0 || p == null || !open(p) || a < 0 || b < a) {
				return ERROR;
			}
			p.put("startkilometer", q.get("startkilometer"));
			p.put("endkilometer", q.get("endkilometer"));
			p.put("planender", q.getOrDefault("planender", ""));
			return OK;
		});
		s.onHttp("car/feedback", (q, uid) -> {
			Map<String, String> p = s.db.first("carplans", "planid", q.getOrDefault("planid", ""));
			if (uid == 0 || p == null || "true".equals(p.get("isfeedback")) || PlanHandlers.blank(q.get("xml"))) {
				return ERROR;
			}
			p.put("isfeedback", "true");
			p.put("feedback", q.get("xml"));
			return OK;
		});
	}

	/** "1" = the user may request cars (users.userauth). */
	private static String auth(Server s, long uid) {
		Map<String, String> u = s.db.first("users", "userid", String.valueOf(uid));
		return u == null ? "0" : u.getOrDefault("userauth", "0");
	}

	private static CmdPacket plan(Server s, Map<String, String> p) {
		Map<String, String> m = PlanHandlers.pick(p, PLAN_KEYS);
		Map<String, String> car = s.db.first("cars", "carid", p.get("carid"));
		if (car != null) {
			m.putAll(PlanHandlers.pick(car, CAR_KEYS));
		}
		if (p.containsKey("endkilometer")) {
			m.put("endkilometer", p.get("endkilometer"));
		}
		return Server.packet("XNS_CAR", "CAR_ITEM", m);
	}

	private static List<Map<String, String>> plans(Server s, String carid) {
		return s.db.find("carplans", "carid", carid);
	}

	/** Not cancelled and not completed. */
	private static boolean open(Map<String, String> p) {
		return !"True".equals(p.get("planstatus")) && !p.containsKey("endkilometer");
	}

	static String state(Map<String, String> p) {
		if ("True".equals(p.get("planstatus"))) {
			return "已取消";
		}
		if (p.containsKey("endkilometer")) {
			return "已完成";
		}
		return day(time(p)).after(day(new Date())) ? "待出发" : "外派中";
	}

	/** The car has no open trip whose days [start day, start day + days) hold the start's day. */
	private static boolean free(Server s, String carid, Date start, Map<String, String> except) {
		Date d = day(start);
		for (Map<String, String> p : plans(s, carid)) {
			if (p == except || !open(p)) {
				continue;
			}
			Calendar c = Calendar.getInstance();
			c.setTime(day(time(p)));
			Date from = c.getTime();
			c.add(Calendar.DATE, (int) Math.max(1, Server.parseLong(p.get("plandays"))));
			if (!d.before(from) && d.before(c.getTime())) {
				return false;
			}
		}
		return true;
	}

	private static boolean valid(Map<String, String> q) {
		return Server.parseLong(q.get("plandays")) > 0 && Server.parseLong(q.get("planpersons")) > 0
				&& !PlanHandlers.blank(q.get("planendplace"));
	}

	private static String endKm(Server s, String carid) {
		double km = 0;
		Map<String, String> car = s.db.first("cars", "carid", carid == null ? "" : carid);
		if (car != null) {
			km = Double.parseDouble(car.getOrDefault("kilometer", "0"));
		}
		for (Map<String, String> p : plans(s, carid == null ? "" : carid)) {
			if (p.containsKey("endkilometer")) {
				km = Math.max(km, Double.parseDouble(p.get("endkilometer")));
			}
		}
		return km == Math.rint(km) ? String.valueOf((long) km) : String.valueOf(km);
	}

	static Date time(Map<String, String> p) {
		try {
			return new SimpleDateFormat("yyyy/M/d H:mm:ss").parse(p.get("planstartdate"));
		} catch (Exception e) {
			return new Date(0);
		}
	}

	private static Date parse14(String v) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
			f.setLenient(false);
			return f.parse(v.trim());
		} catch (Exception e) {
			return null;
		}
	}

	private static Date day(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
}
