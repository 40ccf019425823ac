package stubs;

import com.xxl.job.core.biz.ExecutorBiz;
import com.xxl.job.core.biz.model.LogResult;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.enums.ExecutorBlockStrategyEnum;
import com.xxl.job.core.glue.GlueTypeEnum;
import com.xxl.rpc.remoting.invoker.call.CallType;
import com.xxl.rpc.remoting.invoker.reference.XxlRpcReferenceBean;
import com.xxl.rpc.remoting.invoker.route.LoadBalance;
import com.xxl.rpc.remoting.net.impl.netty_http.client.NettyHttpClient;
import com.xxl.rpc.serialize.impl.HessianSerializer;

/**
 * xxl-job-admin 的替身（stand-in，不是调度中心）：只做调度中心触发任务的部分——让执行器运行一个指定名称的 JobHandler，
 * 然后向执行器读取这次执行的日志，直到执行结束。
 * 用法：java -Dloader.main=stubs.XxlJobAdmin -jar message-center.jar 执行器地址(如 127.0.0.1:9999) handler名称 [任务参数] [accessToken]
 */
public class XxlJobAdmin {

    private static final String END = "xxl-job job execute end";

    public static void main(String[] args) throws Exception {
        System.out.println(trigger(args[0], args.length > 3 ? args[3] : null, args[1], args.length > 2 ? args[2] : ""));
        System.exit(0);
    }

    /**
     * 触发执行并返回执行日志
     */
    public static String trigger(String address, String accessToken, String handler, String param) throws Exception {
        XxlRpcReferenceBean reference = new XxlRpcReferenceBean();
        reference.setClient(NettyHttpClient.class);
        reference.setSerializer(HessianSerializer.class);
        reference.setCallType(CallType.SYNC);
        reference.setLoadBalance(LoadBalance.ROUND);
        reference.setIface(ExecutorBiz.class);
        reference.setTimeout(10_000L);
        reference.setAddress(address);
        reference.setAccessToken(accessToken);
        ExecutorBiz executor = (ExecutorBiz) reference.getObject();

        long logId = System.currentTimeMillis();
        TriggerParam triggerParam = new TriggerParam();
        // The job id is derived from the handler name and falls between 1 and 10000, rather than
        // being a job id kept by the admin.
        triggerParam.setJobId(Math.abs(handler.hashCode() % 10000) + 1);
        triggerParam.setExecutorHandler(handler);
        triggerParam.setExecutorParams(param);
        triggerParam.setExecutorBlockStrategy(ExecutorBlockStrategyEnum.SERIAL_EXECUTION.name());
        triggerParam.setGlueType(GlueTypeEnum.BEAN.name());
        triggerParam.setLogId(logId);
        triggerParam.setLogDateTime(logId);
        triggerParam.setBroadcastTotal(1);
        ReturnT<String> run = executor.run(triggerParam);
        if (run.getCode() != ReturnT.SUCCESS_CODE) {
            return "触发失败: " + run.getMsg();
        }
        for (int i = 0; i < 120; i++) {
            ReturnT<LogResult> log = executor.log(logId, logId, 1);
            String content = log.getContent() == null ? null : log.getContent().getLogContent();
            if (content != null && content.contains(END)) {
                return content;
            }
            Thread.sleep(500L);
        }
        return "等待执行结束超时: " + handler;
    }
}
