/*
 * LAUNCHER FOR HBASE. HBase cannot be had here as a service, so this small program runs the real
 * HBase 1.7.2 in this process (org.apache.hbase:hbase-testing-util: a ZooKeeper and one master and
 * one region server, data on the local file system under ./target/test-data), prints the
 * ZooKeeper client port for the server's hbase.zookeeper.property.clientPort setting and runs until
 * it is stopped (Ctrl-C or end of standard input). From the project root:
 *
 *   mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.cp
 *   java -cp "$(cat target/test.cp)" stubs/hbase/HBaseLauncher.java
 */
import org.apache.hadoop.hbase.HBaseTestingUtility;

public class HBaseLauncher {
	public static void main(String[] args) throws Exception {
		HBaseTestingUtility hbase = new HBaseTestingUtility();
		hbase.startMiniZKCluster();
		hbase.startMiniHBaseCluster(1, 1);
		System.out.println("HBase ZooKeeper client port: " + hbase.getZkCluster().getClientPort());
		while (System.in.read() >= 0) {
		}
		hbase.shutdownMiniCluster();
		System.exit(0);
	}
}
