// Thrift services of the UDBC server (ThriftConnectionImpl, ThriftULProcessorImpl, ThriftConverter).
namespace java udms.core.udbc.server.thrift.impl

include "ThriftUUID.thrift"

struct ThriftBlob {
	1: string mediaType,
	2: i64 size,
	3: string name,
	4: list<byte> value
}

exception ThriftException {
	1: string message
}

service ThriftConnection {
	ThriftUUID.ThriftUUID open(1: string username, 2: string password) throws (1: ThriftException e),
	void close(1: ThriftUUID.ThriftUUID sessionId),
	void beat(1: ThriftUUID.ThriftUUID sessionId)
}

service ThriftULProcessor {
	string executeShow(1: ThriftUUID.ThriftUUID sessionId, 2: string usql) throws (1: ThriftException e),
	i32 executeUpdate(1: ThriftUUID.ThriftUUID sessionId, 2: string usql) throws (1: ThriftException e),
	map<i32, list<string>> preInsert(1: ThriftUUID.ThriftUUID sessionId, 2: string usql) throws (1: ThriftException e),
	void insert(1: ThriftUUID.ThriftUUID sessionId, 2: string usql, 3: map<i32, list<ThriftBlob>> blobMap) throws (1: ThriftException e)
}
