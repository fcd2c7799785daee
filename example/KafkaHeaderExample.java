// The instrumented consumer's part: each argument key=value becomes a Kafka header (a key without =
// gets a null value), then recvKafkaHeader reads them into a new TraceContext, which is printed.
import org.apache.kafka.common.header.internals.RecordHeaders;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStep;
import valvadex.spring.cloud.stream.kafka.StreamKafkaProfile;

public class KafkaHeaderExample {

    public static void main(String[] args) {
        RecordHeaders headers = new RecordHeaders();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            headers.add(eq < 0 ? arg : arg.substring(0, eq), eq < 0 ? null : arg.substring(eq + 1).getBytes());
        }
        TraceContext ctx = new TraceContext();
        StreamKafkaProfile.recvKafkaHeader(ctx, "example-topic", headers);

        for (MessageStep step : ctx.profile) {
            System.out.println("step " + DataTextAgent.MESSAGE.get(step.hash) + " start_time=" + step.start_time);
            System.out.print(step.desc);
        }
        System.out.println("mtid=" + ctx.mtid + " mtid_build_checked=" + ctx.mtid_build_checked);
        System.out.println("caller txid=" + ctx.mcaller_txid + " stepId=" + ctx.mcaller_stepId
                + " traceparent spanId=" + ctx.mcaller_traceparent_spanId);
        System.out.println("poid=" + ctx.mcaller_poid + " spec=" + ctx.mcaller_spec);
        ctx.extraFields.forEach((name, value) -> System.out.println("extra " + name + "=" + value.value));
    }
}
