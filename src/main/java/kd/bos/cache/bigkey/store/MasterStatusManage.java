/*
 * Decides whether the master big-key storage is usable by means of a marker entry kept under one
 * cluster-specific key in both master and standby. The constructor first runs init, which reads
 * both markers, writes any that are missing and sets the flag. It then starts a timer, and on a
 * bos node it also joins an election. Each timer tick rereads the master marker and renews it,
 * clears the flag, or has the elected node restore master from standby and mark it again.
 */
package kd.bos.cache.bigkey.store;

import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.bigkey.Configs;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 创建定时任务，用于唯一的主从切换
 * <p>
 * 定时获取master是否可用
 */
public class MasterStatusManage {

    private final BigKeyStorage master;
    private final BigKeyStorage standby;
    private final RestoreMaster restoreMaster;
    /**
     * Volatile because the timer thread writes it while other threads read it through
     * isMasterWorking().
     */
    private volatile boolean isMasterWorking;
    /**
     * Prefixed with the cluster name, so each cluster has its own marker. Master and standby are
     * read and written under the same key.
     */
    private final String ISBIGKEYWORKING = Instance.getClusterName() + "_ISBIGKEYWORKING";
    private static final String TRUE = Boolean.TRUE.toString();
    private static Log logger = LogFactory.getLog(MasterStatusManage.class);

    public MasterStatusManage(BigKeyStorage master, BigKeyStorage standby, RestoreMaster restoreMaster) {
        this.master = master;
        this.standby = standby;
        this.restoreMaster = restoreMaster;
        init();
        initElector();
    }

    private void initElector() {
        Timer timer = new Timer("MasterStatusManageTimer");
        // Shared by the listener and the timer task. When Configs.isBos() is false no elector
        // starts, so this stays false and toMove never restores master.
        AtomicBoolean isChoose = new AtomicBoolean(false);
        if (Configs.isBos()) {
            Elector elector = ElectFactory.getElector("MasterStatusManageTimer_elector");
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
            isChoose.set(elector.isMaster()); // 初始化
        }
        // With a cycle period of 60, the first check runs after 30,000 ms and then every 60,000
        // ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The outer catch keeps one failing tick from ending the timer, since
                // java.util.Timer stops running its tasks once one throws.
                try {
                    // master为空时，才从standby导入master数据
                    String masterWorking = null;
                    boolean getMasterError = false;
                    try {
                        masterWorking = master.get(ISBIGKEYWORKING);
                    } catch (Exception e) {
                        getMasterError = true;
                        logger.error("get master error ", e);
                    }
                    // A failed read also leaves masterWorking null, so a read error clears the
                    // flag just as a lost marker does. On the next tick, a clean read that still
                    // finds no marker leads to toMove.
                    if (isMasterWorking) {
                        if (masterWorking == null) {
                            // master可能挂了，也可能是master中数据丢了
                            isMasterWorking = false;
                        } else {
                            // Renewed each period, so a working master's marker does not expire.
                            setWorking(master);
                        }
                    } else {
                        if (masterWorking == null) {
                            // A read error skips the restore, so a restore happens only when
                            // master answers and the marker is absent.
                            if (!getMasterError)
                                toMove(isChoose.get());
                        } else if (masterWorking.equals(TRUE)) {
                            isMasterWorking = true;
                        }
                    }
                } catch (Throwable e) {
                    logger.error("[bigkey] checkmastererror", e);
                }
            }
        }, 500L * Configs.backendTimerCyclePeriod(), 1000L * Configs.backendTimerCyclePeriod());

    }

    /**
     * Does nothing unless this node holds the election. The marker and then the flag are set only
     * after restoreMaster returns without throwing.
     */
    private void toMove(boolean isChoose) {
        if (isChoose) {
            restoreMaster.restoreMaster();
            setWorking(master);
            isMasterWorking = true;
        }
    }

    /**
     * A read failure is logged and treated as a missing marker. If the master read or its renewal
     * throws, getMasterError is set, and in the case where neither storage has a marker this
     * leaves master marked as not working.
     */
    private void init() {
        // 判断master和slave，哪个是可用的
        // 存在标记代表可用，null代表标记不存在或读取失败
        String masterWorking = null;
        boolean getMasterError = false;
        try {
            masterWorking = master.get(ISBIGKEYWORKING);
            if (masterWorking != null) {
                setWorking(master);
            }
        } catch (Exception e) {
            getMasterError = true;
            logger.error("get master error ", e);
        }
        String slaveWorking = null;
        try {
            slaveWorking = standby.get(ISBIGKEYWORKING); // 同步使用了与master相同的key
            if (slaveWorking != null) {
                setWorking(standby);
            }
        } catch (Exception e) {
            logger.error("get slave error ", e);
        }
        if (masterWorking == null && slaveWorking == null) {
            // master和slave均无标记：master可读时标记master，否则master不可用；slave总是标记
            if (!getMasterError) {
                setWorking(master);
                isMasterWorking = true;
            } else {
                isMasterWorking = false;
            }
            // This write and the one on master above are outside any try, so a failure in either
            // escapes the constructor.
            setWorking(standby);
        } else if (masterWorking == null) {
            // master无标记，slave有标记
            isMasterWorking = false;
        } else if (slaveWorking == null) {
            // master有标记，slave无标记，补写slave标记
            isMasterWorking = true;
            setWorking(standby);
        } else {
            // master和slave均存在key,master优先
            isMasterWorking = true;
        }
    }

    private void setWorking(BigKeyStorage storage) {
        // The marker lives 864000 s (86400 * 10). The timer renews it on master while master
        // works; once it is missing there the timer treats master as not working until a restore
        // writes it again.
        storage.put(ISBIGKEYWORKING, TRUE.getBytes(StandardCharsets.UTF_8), 86400 * 10);
    }

    public boolean isMasterWorking() {
        return isMasterWorking;
    }

}
