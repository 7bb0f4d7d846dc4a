// The session id of the Thrift services. Its class is the first commit's ThriftUUID; the copy
// generated from this file is deleted after generation.
namespace java udms.core.udbc.server.thrift.impl

struct ThriftUUID {
	1: i64 most,
	2: i64 least
}
