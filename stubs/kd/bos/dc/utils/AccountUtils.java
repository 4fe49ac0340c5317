package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the platform's account centre, which is not rebuilt: the accounts of this
 * environment come from the setting bos.accounts, "accountId@tenantId" items separated by commas.
 */
public class AccountUtils {

    public static List<Account> getAllAccountsOfCurrentEnv() {
        String accounts = System.getProperty("bos.accounts");
        if (accounts == null) {
            throw new KDException(BosErrorCode.systemError, "bos.accounts is not set");
        }
        List<Account> result = new ArrayList<>();
        for (String each : accounts.split(",")) {
            String[] parts = each.trim().split("@");
            result.add(new Account(parts[0], parts.length > 1 ? parts[1] : parts[0]));
        }
        return result;
    }
}
