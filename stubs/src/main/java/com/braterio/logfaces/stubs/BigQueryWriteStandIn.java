/*
 * getWriteStream and appendRows both find their table through tableOf. Rows from appendRows go
 * into that table's shared row list under a lock on the table. Each appendRows call remembers its
 * last stream name and writer schema, so later requests on that call may omit them. start must run
 * before getPort.
 */
package com.braterio.logfaces.stubs;

import com.google.cloud.bigquery.storage.v1.AppendRowsRequest;
import com.google.cloud.bigquery.storage.v1.AppendRowsResponse;
import com.google.cloud.bigquery.storage.v1.BigDecimalByteStringEncoder;
import com.google.cloud.bigquery.storage.v1.BigQueryWriteGrpc;
import com.google.cloud.bigquery.storage.v1.GetWriteStreamRequest;
import com.google.cloud.bigquery.storage.v1.TableFieldSchema;
import com.google.cloud.bigquery.storage.v1.TableSchema;
import com.google.cloud.bigquery.storage.v1.WriteStream;
import com.google.protobuf.ByteString;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Int64Value;

import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stands in for BigQuery's Storage Write API (gRPC service BigQueryWrite): GetWriteStream answers
 * with the schema of a table held by {@link BigQueryTables}, AppendRows decodes the protobuf rows
 * with the writer's schema and adds them to the table. It listens with TLS on a loopback port,
 * with a certificate made at start for localhost and 127.0.0.1; clients trust it through the
 * PKCS12 trust store written next to it (password "changeit").
 */
public class BigQueryWriteStandIn extends BigQueryWriteGrpc.BigQueryWriteImplBase {

	private final BigQueryTables tables;
	private Server server;

	public BigQueryWriteStandIn(BigQueryTables tables) {
		this.tables = tables;
	}

	public void start(int port, File trustStore) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=localhost");
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.currentTimeMillis()),
				new Date(System.currentTimeMillis() - 60000L), new Date(System.currentTimeMillis() + 86400000L * 365), name, keys.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
		X509Certificate cert = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setCertificateEntry("bigquery-stand-in", cert);
		try (FileOutputStream out = new FileOutputStream(trustStore)) {
			store.store(out, "changeit".toCharArray());
		}

		server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
				.sslContext(GrpcSslContexts.configure(SslContextBuilder.forServer(keys.getPrivate(), cert)).build())
				.addService(this)
				.build()
				.start();
	}

	public int getPort() {
		return server.getPort();
	}

	public void stop() {
		if (server != null) {
			server.shutdownNow();
		}
	}

	/** table reference of a stream name: projects/p/datasets/d/tables/t[/streams/s|/_default] */
	private BigQueryTables.Table tableOf(String streamName) {
		String[] parts = streamName.split("/");
		// Only the dataset and table segments choose the table and the project segment is ignored,
		// unlike the real service, which looks the table up in the named project.
		return parts.length >= 6 ? tables.getTable(parts[3], parts[5]) : null;
	}

	@Override
	public void getWriteStream(GetWriteStreamRequest request, StreamObserver<WriteStream> response) {
		BigQueryTables.Table table = tableOf(request.getName());
		if (table == null) {
			response.onError(Status.NOT_FOUND.withDescription("Requested entity was not found: " + request.getName()).asRuntimeException());
			return;
		}
		TableSchema.Builder schema = TableSchema.newBuilder();
		for (int i = 0; i < table.fields.size(); i++) {
			schema.addFields(TableFieldSchema.newBuilder()
					.setName(table.fieldName(i))
					.setType(protoType(table.fieldType(i)))
					.setMode(TableFieldSchema.Mode.NULLABLE));
		}
		response.onNext(WriteStream.newBuilder()
				.setName(request.getName())
				.setType(WriteStream.Type.COMMITTED)
				.setTableSchema(schema)
				.setLocation(tables.getLocation(table.dataset))
				.build());
		response.onCompleted();
	}

	private static TableFieldSchema.Type protoType(String type) {
		switch (type) {
			case "INTEGER":
			case "INT64":
				return TableFieldSchema.Type.INT64;
			case "FLOAT":
			case "FLOAT64":
				return TableFieldSchema.Type.DOUBLE;
			case "NUMERIC":
				return TableFieldSchema.Type.NUMERIC;
			case "BOOLEAN":
			case "BOOL":
				return TableFieldSchema.Type.BOOL;
			case "TIMESTAMP":
				return TableFieldSchema.Type.TIMESTAMP;
			default:
				// Any other type name, such as DATE or BYTES, is reported as STRING here, while
				// the real service reports each of those types as itself.
				return TableFieldSchema.Type.STRING;
		}
	}

	@Override
	public StreamObserver<AppendRowsRequest> appendRows(StreamObserver<AppendRowsResponse> response) {
		return new StreamObserver<AppendRowsRequest>() {
			String stream;
			Descriptors.Descriptor descriptor;

			@Override
			public synchronized void onNext(AppendRowsRequest request) {
				try {
					if (!request.getWriteStream().isEmpty()) {
						stream = request.getWriteStream();
					}
					if (request.getProtoRows().hasWriterSchema()) {
						DescriptorProtos.DescriptorProto type = request.getProtoRows().getWriterSchema().getProtoDescriptor();
						Descriptors.FileDescriptor file = Descriptors.FileDescriptor.buildFrom(
								DescriptorProtos.FileDescriptorProto.newBuilder().setName("rows.proto").addMessageType(type).build(),
								new Descriptors.FileDescriptor[0]);
						descriptor = file.findMessageTypeByName(type.getName());
					}
					BigQueryTables.Table table = tableOf(stream);
					if (table == null || descriptor == null) {
						throw Status.NOT_FOUND.withDescription("no table or schema for stream " + stream).asRuntimeException();
					}
					long offset;
					synchronized (table) {
						// The request's offset field is never read, so no offset is checked,
						// unlike the real service, which rejects an append whose offset does not
						// match the stream's end.
						offset = table.rows.size();
						for (ByteString bytes : request.getProtoRows().getRows().getSerializedRowsList()) {
							table.rows.add(toRow(table, DynamicMessage.parseFrom(descriptor, bytes)));
						}
					}
					response.onNext(AppendRowsResponse.newBuilder()
							.setWriteStream(stream)
							.setAppendResult(AppendRowsResponse.AppendResult.newBuilder().setOffset(Int64Value.of(offset)))
							.build());
				} catch (RuntimeException e) {
					response.onError(e);
				} catch (Exception e) {
					response.onError(Status.INVALID_ARGUMENT.withDescription(e.getMessage()).asRuntimeException());
				}
			}

			@Override
			public void onError(Throwable t) {
			}

			@Override
			public synchronized void onCompleted() {
				response.onCompleted();
			}
		};
	}

	private static Object[] toRow(BigQueryTables.Table table, DynamicMessage message) {
		Object[] row = new Object[table.fields.size()];
		for (Descriptors.FieldDescriptor field : message.getDescriptorForType().getFields()) {
			if (!message.hasField(field)) {
				continue;
			}
			int i = table.indexOf(field.getName());
			if (i < 0) {
				throw Status.INVALID_ARGUMENT.withDescription("no such field: " + field.getName()).asRuntimeException();
			}
			Object value = message.getField(field);
			String type = table.fieldType(i);
			if (value instanceof ByteString && type.equals("NUMERIC")) {
				value = BigDecimalByteStringEncoder.decodeNumericByteString((ByteString) value);
			} else if (value instanceof Number && !(value instanceof Long) && !type.equals("FLOAT")) {
				value = ((Number) value).longValue();
			} else if (value instanceof Long && type.equals("NUMERIC")) {
				value = BigDecimal.valueOf((Long) value);
			}
			row[i] = value;
		}
		return row;
	}
}
