/*
 * Routes the front configuration through getBankLoginSftpWayConfig, so a subclass can replace the
 * SFTP connection settings by overriding that one method; by default the result is the parent's
 * front configuration.
 */
package kd.ebg.aqap.common.framework.bank.meta.template;

import java.util.List;

import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.model.BankLoginConfig;

/**
 * Title:SFTP元数据模板
 * 通过银行SFTP服务器交换文件的版本，基础配置为SFTP的连接方式
 */
public abstract class SFTPMetaDataTemplate extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public List<BankLoginConfig> getBankFrontConfig() {
        return getBankLoginSftpWayConfig();
    }

    /**
     * SFTP连接方式配置，默认与前置机的基础配置相同
     */
    public List<BankLoginConfig> getBankLoginSftpWayConfig() {
        // This must stay a super call; a plain getBankFrontConfig() would dispatch back to the
        // override above and recurse forever.
        return super.getBankFrontConfig();
    }
}
