/*
 * Wraps the car and trip-plan requests sent through PlanMgr.Request, each given a path and pairs
 * of name and value strings, and turns the returned packets into ImsCar objects or a yes/no
 * result. The list calls keep only CAR_ITEM packets via GetCars, and ToCar fills every car the
 * same way. GetCarList also refreshes the static driver lists and the application's user auth
 * value from the same reply. ComparePlanStatus alone makes no request and only compares dates.
 */
package cn.zh.app;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import cn.zh.data.ImsCar;

/**
 * 车辆与用车计划: 阻塞的 HTTP 请求(须在工作线程中调用, ComparePlanStatus 除外), 失败时返回 null 或 false
 */
public class CarMgr {
	/** 司机姓名 */
	public static List<String> m_driverList = new ArrayList<String>();
	/** "司机姓名/司机id/车辆id/车牌号" */
	public static List<String> m_driverInfoList = new ArrayList<String>();

	public static List<ImsCar> GetCarList(Context ctx) {
		List<CmdPacket> listPacket = PlanMgr.Request(ctx, "car/list");
		// A null reply, or one that PlanMgr.IsRet accepts, gives null and leaves the static driver
		// lists as they were.
		if (listPacket == null || PlanMgr.IsRet(listPacket)) {
			return null;
		}
		List<ImsCar> listCar = new ArrayList<ImsCar>();
		List<String> listDriver = new ArrayList<String>();
		List<String> listDriverInfo = new ArrayList<String>();
		// Packets with other commands are skipped; CAR_ITEM, DRIVER_ITEM and USER_AUTH may come in
		// any order in one reply.
		for (CmdPacket p : listPacket) {
			if (p.GetCmd().equals("CAR_ITEM")) {
				listCar.add(ToCar(p));
			} else if (p.GetCmd().equals("DRIVER_ITEM")) {
				listDriver.add(p.GetAttrib("drivername"));
				// A missing attribute gives an empty segment, so the slash count stays fixed, e.g.
				// "name//carid/plate" when driverid is absent.
				listDriverInfo.add(p.GetAttrib("drivername") + "/" + p.GetAttrib("driverid") + "/"
						+ p.GetAttrib("carid") + "/" + p.GetAttrib("carnumber"));
			} else if (p.GetCmd().equals("USER_AUTH")) {
				PlanMgr.m_application.m_szUserAuth = p.GetAttrib("auth");
			}
		}
		// The lists are swapped in only after the whole reply is read, so both come from the same
		// reply and their indexes match.
		m_driverList = listDriver;
		m_driverInfoList = listDriverInfo;
		return listCar;
	}

	public static List<ImsCar> GetAllCarPlanList(int nStartRow, int nPageSize, String szState) {
		return GetCars(PlanMgr.Request(null, "car/plans", "startrow", String.valueOf(nStartRow),
				"pagesize", String.valueOf(nPageSize), "state", szState));
	}

	public static List<ImsCar> GetCarPlanList(Context ctx, String szCarID, int nStartRow, int nPageSize) {
		return GetCars(PlanMgr.Request(ctx, "car/plans", "carid", szCarID, "startrow", String.valueOf(nStartRow),
				"pagesize", String.valueOf(nPageSize)));
	}

	public static ImsCar GetCarPlanDetail(String szPlanID) {
		List<ImsCar> listCar = GetCars(PlanMgr.Request(null, "car/detail", "planid", szPlanID));
		// Returns the first CAR_ITEM of the reply, or null on failure or when none came back.
		return listCar == null || listCar.isEmpty() ? null : listCar.get(0);
	}

	public static ImsCar GetCarDriverID(String szDriverID) {
		List<ImsCar> listCar = GetCars(PlanMgr.Request(null, "car/driver", "driverid", szDriverID));
		return listCar == null || listCar.isEmpty() ? null : listCar.get(0);
	}

	public static String GetCarEndKilometer(String szCarID) {
		List<CmdPacket> listPacket = PlanMgr.Request(null, "car/endkm", "carid", szCarID);
		if (listPacket == null || listPacket.isEmpty() || PlanMgr.IsRet(listPacket)) {
			return null;
		}
		// Reads the first packet whatever its command; a missing attribute gives "" rather than
		// null.
		return listPacket.get(0).GetAttrib("endkilometer");
	}

	/** 该车在该时间没有计划时为真 */
	public static boolean CheckCarPlan(String szCarID, String szStart) {
		// A failed request also returns false, the same as an existing plan.
		return PlanMgr.IsOk(PlanMgr.Request(null, "car/check", "carid", szCarID, "planstartdate", szStart));
	}

	public static boolean AddPlan(String szCarID, String szUserNick, String szUserName, String szStart, String szDays,
			String szDriver, String szPersons, String szStartPlace, String szEndPlace, String szCreateTime,
			String szRemark) {
		return PlanMgr.IsOk(PlanMgr.Request(null, "car/add", "carid", szCarID, "usernick", szUserNick,
				"username", szUserName, "planstartdate", szStart, "plandays", szDays, "plandriver", szDriver,
				"planpersons", szPersons, "planstartplace", szStartPlace, "planendplace", szEndPlace,
				"plancreatetime", szCreateTime, "planremark", szRemark));
	}

	public static boolean updatePlan(String szCarID, String szStart, String szDays, String szDriver, String szPersons,
			String szStartPlace, String szEndPlace, String szPlanID, String szRemark) {
		return PlanMgr.IsOk(PlanMgr.Request(null, "car/update", "carid", szCarID, "planstartdate", szStart,
				"plandays", szDays, "plandriver", szDriver, "planpersons", szPersons, "planstartplace", szStartPlace,
				"planendplace", szEndPlace, "planid", szPlanID, "planremark", szRemark));
	}

	public static boolean CancelCarPlan(String szPlanID, String szNow) {
		return PlanMgr.IsOk(PlanMgr.Request(null, "car/cancel", "planid", szPlanID, "time", szNow));
	}

	public static boolean CompletePlan(Context ctx, String szFiller, String szPlanID, String szEnd, String szStartKm,
			String szEndKm) {
		return PlanMgr.IsOk(PlanMgr.Request(ctx, "car/complete", "planender", szFiller, "planid", szPlanID,
				"time", szEnd, "startkilometer", szStartKm, "endkilometer", szEndKm));
	}

	public static boolean AddCarFeedback(String szPlanID, String szXml) {
		return PlanMgr.IsOk(PlanMgr.Request(null, "car/feedback", "planid", szPlanID, "xml", szXml));
	}

	/**
	 * 按出发日期与今天比较: 2 = 出发日在今天之后(待出发), 1 = 今天出发, 0 = 出发日已过(外派中).
	 * 日期形如 "yyyy/M/d H:mm:ss"(也接受 "-" 分隔).
	 */
	public static int ComparePlanStatus(String szPlanStartDate, int nPlanDays) throws ParseException {
		// Replacing "-" with "/" lets both separators share one pattern. parse reads only the
		// leading date and ignores the time after it, giving midnight of that day in the default
		// time zone.
		Date dateStart = new SimpleDateFormat("yyyy/M/d").parse(szPlanStartDate.trim().replace("-", "/"));
		Calendar today = Calendar.getInstance();
		// With today cut to midnight, a start at any hour of today compares equal and gives 1.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		int nCompare = dateStart.compareTo(today.getTime());
		// Only the sign of compareTo is used: a later day gives 2, the same day 1, an earlier day
		// 0.
		return nCompare > 0 ? 2 : (nCompare == 0 ? 1 : 0);
	}

	private static List<ImsCar> GetCars(List<CmdPacket> listPacket) {
		if (listPacket == null || PlanMgr.IsRet(listPacket)) {
			return null;
		}
		List<ImsCar> listCar = new ArrayList<ImsCar>();
		for (CmdPacket p : listPacket) {
			if (p.GetCmd().equals("CAR_ITEM")) {
				listCar.add(ToCar(p));
			}
		}
		return listCar;
	}

	private static ImsCar ToCar(CmdPacket p) {
		ImsCar car = new ImsCar();
		car.m_szCarID = p.GetAttrib("carid");
		car.m_szCarNumber = p.GetAttrib("carnumber");
		car.m_szCarType = p.GetAttrib("cartype");
		car.m_szCarDriverName = p.GetAttrib("cardrivername");
		car.m_szCarDriverReqTimes = p.GetAttrib("cardriverreqtimes");
		car.m_szCarStartPlace = p.GetAttrib("carstartplace");
		// GetAttribUL gives 0 for a missing or non-numeric count.
		car.m_ulCarPersons = p.GetAttribUL("carpersons");
		car.m_szDriverPhoneNum = p.GetAttrib("driverphonenum");
		car.m_szPlanID = p.GetAttrib("planid");
		car.m_szPlanStatus = p.GetAttrib("planstatus");
		car.m_szPlanStartDate = p.GetAttrib("planstartdate");
		car.m_szPlanDays = p.GetAttrib("plandays");
		car.m_szPlanDriver = p.GetAttrib("plandriver");
		car.m_szPlanStartPlace = p.GetAttrib("planstartplace");
		car.m_szPlanEndPlace = p.GetAttrib("planendplace");
		car.m_szPlanEnder = p.GetAttrib("planender");
		car.m_szPlanRemark = p.GetAttrib("planremark");
		car.m_szPlanCreateTime = p.GetAttrib("plancreatetime");
		car.m_ulPlanPersons = p.GetAttribUL("planpersons");
		car.m_szStartKilometer = p.GetAttrib("startkilometer");
		// 行程未结束时没有结束里程(null)
		car.m_szEndKilometer = p.GetAttribMap().containsKey("endkilometer") ? p.GetAttrib("endkilometer") : null;
		car.m_szIsFeedBack = p.GetAttrib("isfeedback");
		car.m_szUserName = p.GetAttrib("username");
		return car;
	}
}
