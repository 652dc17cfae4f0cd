/*
 * Holds the shared part of a bank version's metadata: version identity fields, default
 * front-machine connection settings, and the display texts for the IP and port settings.
 * Subclasses fill the protected fields in metaDataInit and baseConfigInit, either directly or
 * through the setters. The display texts are set through the inner Builder, which writes straight
 * into the enclosing instance. Each text getter falls back to a built-in multilingual default
 * while its field is still null. initBankVersionMetaExtInfo adds extra version descriptions read
 * from a JSON array resource on the classpath.
 */
package kd.ebg.aqap.common.framework.bank.meta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/**
 * 银行版本元数据的公共部分：版本信息、前置机的默认连接参数及其显示名称
 * 子类在 metaDataInit 中设置版本信息，在 baseConfigInit 中设置连接参数
 */
public abstract class BankMetaDataInfo {
    protected String bankShortName;
    protected String bankName;
    protected String bankVersionID;
    protected String bankVersionName;
    protected String description;
    protected List<String> keyNames;

    protected String host = "";
    /**
     * The port is kept as text; setPort(int) converts it, so 8080 is stored as "8080".
     */
    protected String port = "";
    protected String protocol = "TCP";
    protected String charset = "UTF-8";
    /**
     * Same default of 3 that ConnectionFactory uses when the timeout bank parameter is blank.
     */
    protected int timeout = 3;
    protected boolean isProtocolReadonly = true;
    protected boolean isConcurrentCountReadonly = false;

    /**
     * These stay null until the Builder (or setMlIpDesc for ipDesc) sets them, and the getters
     * below then return the default texts.
     */
    private MultiLangEnumBridge ipName;
    private MultiLangEnumBridge ipDesc;
    private MultiLangEnumBridge portName;
    private MultiLangEnumBridge portDesc;

    public abstract void metaDataInit();

    public abstract void baseConfigInit();

    /**
     * 是否显示回单获取方式配置
     */
    public boolean showAchieveWay() {
        return false;
    }

    /**
     * 读取类路径上的扩展版本文件（JSON数组），文件不存在时没有扩展版本
     */
    protected List<BankVersionMetaInfo> initBankVersionMetaExtInfo(String fileName) {
        // The resource is resolved through the class loader of the concrete subclass, so fileName
        // is a path from the classpath root; try-with-resources closes the stream on every path.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(fileName)) {
            // A missing resource is not an error and yields an empty, modifiable list.
            if (in == null) {
                return new ArrayList<>(1);
            }
            // The whole file is read into memory in 4096-byte chunks and decoded as UTF-8, so the
            // file must be saved in UTF-8.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return JSON.parseArray(new String(out.toByteArray(), StandardCharsets.UTF_8), BankVersionMetaInfo.class);
        } catch (IOException e) {
            return new ArrayList<>(1);
        }
    }

    public MultiLangEnumBridge getMlIpName() {
        // While unset, each call builds a new bridge for key BankMetaDataInfo_0 in the
        // ebg-aqap-common resources.
        return ipName != null ? ipName : new MultiLangEnumBridge("前置机IP地址", "BankMetaDataInfo_0", "ebg-aqap-common");
    }

    public MultiLangEnumBridge getMlIpDesc() {
        return ipDesc != null ? ipDesc : new MultiLangEnumBridge("安装银行前置机的服务器IP地址", "BankMetaDataInfo_1", "ebg-aqap-common");
    }

    /**
     * 设置前置机IP地址的说明文字
     */
    public void setMlIpDesc(MultiLangEnumBridge ipDesc) {
        this.ipDesc = ipDesc;
    }

    public MultiLangEnumBridge getMlPortName() {
        return portName != null ? portName : new MultiLangEnumBridge("前置机端口号", "BankMetaDataInfo_2", "ebg-aqap-common");
    }

    public MultiLangEnumBridge getMlPortDesc() {
        return portDesc != null ? portDesc : new MultiLangEnumBridge("银行前置机的交易端口号", "BankMetaDataInfo_3", "ebg-aqap-common");
    }

    /**
     * There is no field or setter for this text, so it is always the default.
     */
    public MultiLangEnumBridge getMlExProtocolName() {
        return new MultiLangEnumBridge("通讯协议", "BankMetaDataInfo_4", "ebg-aqap-common");
    }

    public void setBankShortName(String bankShortName) {
        this.bankShortName = bankShortName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public void setBankVersionName(String bankVersionName) {
        this.bankVersionName = bankVersionName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setKeyNames(List<String> keyNames) {
        this.keyNames = keyNames;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = String.valueOf(port);
    }

    public void setExchangeProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setCharSet(String charset) {
        this.charset = charset;
    }

    public void setTimeOut(int timeout) {
        this.timeout = timeout;
    }

    public void setProtocolReadonly(boolean protocolReadonly) {
        this.isProtocolReadonly = protocolReadonly;
    }

    /**
     * 并发锁数量配置是否只读
     */
    public void setConcurrentCountReadonly(boolean concurrentCountReadonly) {
        this.isConcurrentCountReadonly = concurrentCountReadonly;
    }

    /**
     * Each call returns a new Builder bound to this instance; its setters change this object
     * immediately, before build is called.
     */
    public Builder builder() {
        return new Builder();
    }

    /**
     * 设置前置机IP、端口的显示名称和说明，未设置的用默认文本
     */
    public class Builder {
        /**
         * Plain text is wrapped with an empty resource key and no project, the same form
         * BankLoginConfigUtil.text uses.
         */
        public Builder ipName(String name) {
            return ipName(new MultiLangEnumBridge(name, "", null));
        }

        public Builder ipName(MultiLangEnumBridge name) {
            ipName = name;
            return this;
        }

        public Builder ipDesc(String desc) {
            return ipDesc(new MultiLangEnumBridge(desc, "", null));
        }

        public Builder ipDesc(MultiLangEnumBridge desc) {
            ipDesc = desc;
            return this;
        }

        public Builder portName(String name) {
            return portName(new MultiLangEnumBridge(name, "", null));
        }

        public Builder portName(MultiLangEnumBridge name) {
            portName = name;
            return this;
        }

        public Builder portDesc(String desc) {
            return portDesc(new MultiLangEnumBridge(desc, "", null));
        }

        public Builder portDesc(MultiLangEnumBridge desc) {
            portDesc = desc;
            return this;
        }

        /**
         * Returns the enclosing instance itself, not a copy.
         */
        public BankMetaDataInfo build() {
            return BankMetaDataInfo.this;
        }
    }
}
