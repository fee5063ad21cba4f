-- Tables of the AMF steps (PostgreSQL). Safe to load again: existing tables are kept.

CREATE TABLE IF NOT EXISTS amf_message (
	message_id uuid PRIMARY KEY,
	sender text,
	receiver text,
	msg_type text,
	file_name text,
	file_path text,
	status text,
	status_time timestamptz,
	can_requeue boolean,
	can_reprocess boolean,
	can_req_and_rep boolean
);

CREATE TABLE IF NOT EXISTS amf_delivery (
	message_id uuid PRIMARY KEY,
	sender text,
	receiver text,
	message_type text,
	time_queued timestamptz,
	file_name text,
	file_path text,
	orig_file text,
	next_time timestamptz,
	status text,
	locked boolean DEFAULT false,
	deleted boolean DEFAULT false
);

CREATE TABLE IF NOT EXISTS amf_message_delivery (
	transaction_id uuid PRIMARY KEY,
	message_id uuid,
	sender text,
	receiver text,
	msgtype text,
	filename text,
	filepath text,
	updated_at timestamptz
);

CREATE TABLE IF NOT EXISTS amf_session (
	session_id uuid PRIMARY KEY,
	session_start timestamptz,
	session_end timestamptz,
	status text,
	create_time timestamptz,
	created_by text,
	username text,
	workflow_name text,
	instance_id text,
	site_id text
);

CREATE TABLE IF NOT EXISTS amf_session_rel (
	relation_id uuid PRIMARY KEY,
	session_id uuid,
	message_id uuid,
	rel_type text,
	create_time timestamptz,
	created_by text
);

CREATE TABLE IF NOT EXISTS amf_event (
	event_id uuid PRIMARY KEY,
	session_id uuid,
	message_id uuid,
	action_id uuid,
	status text,
	text text,
	create_time timestamptz,
	created_by text
);

CREATE TABLE IF NOT EXISTS amf_comm_rule (
	action_id uuid,
	sender text,
	receiver text,
	msg_type text,
	active boolean DEFAULT true,
	delivery text,
	bp_name text
);

CREATE TABLE IF NOT EXISTS amf_comm_profile (
	protocol_id uuid PRIMARY KEY,
	profile_name text,
	protocol_name text,
	parameter json
);

CREATE TABLE IF NOT EXISTS amf_user (
	user_name text PRIMARY KEY,
	user_type text,
	authentication_type text
);

CREATE TABLE IF NOT EXISTS amf_email_templates (
	template_name text,
	subject text,
	body text,
	active boolean DEFAULT true
);

CREATE TABLE IF NOT EXISTS scheduler_status (
	scheduler_id uuid PRIMARY KEY,
	running boolean,
	create_time timestamptz,
	update_time timestamptz
);

CREATE TABLE IF NOT EXISTS delivery_running_status (
	scheduler_id uuid PRIMARY KEY,
	sender text,
	receiver text,
	msgtype text,
	running boolean,
	create_time timestamptz,
	update_time timestamptz
);

CREATE TABLE IF NOT EXISTS cd_process_status (
	message_id uuid,
	session_id uuid,
	copystep_status text,
	runtask_status text,
	runjob_status text,
	create_time timestamptz
);

CREATE TABLE IF NOT EXISTS amf_running_jobs (
	transaction_id uuid PRIMARY KEY,
	sender text,
	receiver text,
	msgtype text,
	updated_at timestamptz
);

-- the queue table of RegisterInput for AMF/QueueName INBOUND
CREATE TABLE IF NOT EXISTS QT_INBOUND (
	queue_id uuid PRIMARY KEY,
	queue_data text,
	queued_time timestamptz,
	queued_by text
);
