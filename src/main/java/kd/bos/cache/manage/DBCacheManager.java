/*
 * Lazily builds one shared DbCacheImpl and, when Configs.isBos() holds, starts a background timer
 * that purges its overtime values. The timer acts only while this node is master of the
 * "DBCacheClearManager_elector" election, which a listener records in a shared AtomicBoolean. Each
 * tick walks every account of the environment and clears values under that account's request
 * context.
 */
package kd.bos.cache.manage;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.bigkey.Configs;
import kd.bos.cache.ha.db.dao.DbCacheImpl;
import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.exception.KDException;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.SafeLogUtils;

/**
 * 基础数据缓存客户端管理类
 */
public class DBCacheManager {

	/**
	 * Holds one entry at most; computeIfAbsent runs the factory once per key, so only one timer is
	 * started.
	 */
	private static Map<String, DbCacheImpl> instance = new ConcurrentHashMap<>(2);

	/**
	 * 获取实例
	 *
	 * @return 实例
	 */
	public static DbCacheImpl getInstance() {
		return instance.computeIfAbsent(DBCacheManager.class.getName(), key -> {
			DbCacheImpl db = new DbCacheImpl();
			if (Configs.isBos()) {
				backendRecyle(db);
			}
			return db;
		});
	}

	private static void backendRecyle(DbCacheImpl db) {
		// First run comes after 60 s, then every backendTimerDbCacheCyclePeriod seconds; 300 gives
		// a 300000 ms period.
		Timer timer = new Timer("BaseDataCacheBackendTimer");
		AtomicBoolean isChoose = new AtomicBoolean(false);
		Elector elector = ElectFactory.getElector("DBCacheClearManager_elector");
		elector.registerListener(new ElectorListener() {
			@Override
			public void notifyLostMaster() {
				isChoose.set(false);
			}
			@Override
			public void notifyMaster() {
				isChoose.set(true);
			}
		});
		elector.start();
		// Reads mastership directly after start rather than waiting for a notification.
		isChoose.set(elector.isMaster());
		// 定时器，定期执行
		timer.schedule(new TimerTask() {
			public void run() {
				// Non-master nodes skip the tick, leaving cleanup to the elected master.
				if (!isChoose.get()) {
					return;
				}
				try {
					List<Account> accounts = getAllAccountsOfCurrentEnv();
					accounts.forEach(account -> {
						// Each account gets its own thread lifecycle bracket, closed in the
						// finally below.
						ThreadLifeCycleManager.start();
						RequestContext context = RequestContext.create();
						context.setAccountId(account.getAccountId());
						context.setTenantId(account.getTenantId());
						try {
							db.clearOvertimeValues();
						} catch (Exception e) {
							// One account's failure leaves the later accounts of this tick to run.
							SafeLogUtils.error(DBCacheManager.class, "BaseDataCacheBackendTimer error", e);
						} finally {
							ThreadLifeCycleManager.end();
						}
					});
				} catch (Throwable e) {
					// Catching Throwable keeps the timer alive, since an exception escaping run
					// would end the Timer thread.
					SafeLogUtils.error(DBCacheManager.class, "BaseDataCacheBackendTimer error", e);
				}
			}
		}, 60 * 1000, 1000 * Configs.backendTimerDbCacheCyclePeriod());
	}
	/**
	 * On KDException this logs and returns an empty list, so that tick clears nothing.
	 */
	private static List<Account> getAllAccountsOfCurrentEnv(){
		try {
			return AccountUtils.getAllAccountsOfCurrentEnv();
		} catch (KDException e) {
			SafeLogUtils.error(DBCacheManager.class, "can not get account info: ", e);
		}
		return Collections.emptyList();
	}
}
