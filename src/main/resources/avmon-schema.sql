-- Schema of the server on PostgreSQL. Every statement may run again on an existing database.

create table if not exists td_avmon_server (server_id varchar primary key, server_roles varchar, server_ip varchar,
  server_port integer, server_rmi varchar, last_update_time timestamp, server_role integer);

create table if not exists td_avmon_agent (agent_id varchar primary key, agent_version varchar, os varchar,
  os_version varchar, ip varchar, host_name varchar, gateway varchar, agent_status integer, agent_host_status integer,
  last_update_time timestamp, last_heartbeat_time timestamp, last_connect_time timestamp, connect_times integer default 0);
create table if not exists td_avmon_agent_upgrade_files (os varchar not null, os_version varchar not null,
  agent_file varchar, primary key (os, os_version));

create table if not exists td_avmon_mo_type (type_id varchar primary key, caption varchar);
create table if not exists td_avmon_mo_type_attribute (type_id varchar, name varchar, kpi_code varchar);
create table if not exists td_avmon_mo_info (mo_id varchar primary key, type_id varchar, caption varchar,
  description varchar, parent_id varchar, agent_id varchar, protocal_method varchar default 'AGENT');
create table if not exists td_avmon_mo_info_attribute (mo_id varchar not null, name varchar not null, value varchar,
  primary key (mo_id, name));
create table if not exists td_avmon_discovery (mo_id varchar primary key, type_id varchar, caption varchar, ip varchar,
  os varchar, version varchar);

create table if not exists td_avmon_kpi_info (kpi_code varchar primary key, kpi_name varchar, caption varchar,
  calcmethod varchar, datatype integer, isstore integer, precision integer, storeperiod integer, aggmethod varchar,
  unit varchar);
create table if not exists td_avmon_amp (amp_id varchar primary key, caption varchar, type varchar, sub_type varchar,
  default_schedule varchar, version varchar, target_mo_type varchar, author varchar, target_os varchar,
  package_file varchar);
create table if not exists td_avmon_amp_attr (amp_id varchar not null, name varchar not null, caption varchar,
  default_value varchar, order_index integer, ci varchar, primary key (amp_id, name));
create table if not exists td_avmon_amp_kpi (amp_id varchar not null, kpi_code varchar not null, schedule varchar,
  kpi_group varchar, primary key (amp_id, kpi_code));
create table if not exists td_avmon_amp_inst (agent_id varchar not null, amp_inst_id varchar not null, amp_id varchar,
  caption varchar, enable_flag integer, schedule varchar, version varchar, primary key (agent_id, amp_inst_id));
create table if not exists td_avmon_amp_inst_attr (agent_id varchar not null, amp_inst_id varchar not null,
  name varchar not null, value varchar, primary key (agent_id, amp_inst_id, name));
create table if not exists td_avmon_amp_policy (agent_id varchar, amp_inst_id varchar, node_key varchar,
  kpi_group varchar, kpi_code varchar, schedule varchar);
create table if not exists td_avmon_amp_ilo_host (agent_id varchar, amp_inst_id varchar, mo_id varchar, ip varchar,
  username varchar, password varchar, ext_param1 varchar, ext_param2 varchar, ext_param3 varchar);
create table if not exists td_avmon_amp_vm_host (agent_id varchar, amp_inst_id varchar, mo_id varchar, obj_id varchar,
  obj_type varchar, enable_flag integer);
create table if not exists td_avmon_monitor (amp_id varchar);
create table if not exists td_avmon_monitor_attr (amp_id varchar);

create table if not exists td_avmon_merge_rule (id numeric primary key, mo varchar not null default '*',
  grade varchar not null default '*', kpi varchar not null default '*', content varchar not null default '*',
  merge_time_window numeric not null default 15);
create table if not exists td_avmon_translate_rule (id numeric primary key, mo varchar not null default '*',
  content varchar not null, translated_content varchar);
create table if not exists td_avmon_filter_rule (id numeric primary key, mo varchar not null default '*',
  grade varchar not null default '*', kpi varchar not null default '*', content varchar not null default '*');
create table if not exists td_avmon_upgrade_rule (id numeric primary key, mo varchar not null default '*',
  grade varchar not null default '*', kpi varchar not null default '*', content varchar not null default '*',
  alarm_count numeric not null, alarm_count_duration numeric not null, new_grade varchar not null);
create table if not exists td_avmon_auto_close_rule (id numeric primary key, mo varchar, grade varchar, kpi varchar,
  content varchar, timeout numeric);
create table if not exists td_avmon_kpi_threshold (id numeric primary key, mo varchar not null default '*',
  kpi varchar not null, amp_instance varchar not null default '*', threshold varchar, check_optr integer,
  accumulate_count integer, alarm_level integer, content varchar);

create table if not exists portal_users (id varchar primary key, user_id varchar, mobile varchar, email varchar);
create table if not exists td_avmon_notify_rule (id numeric primary key, user_id varchar, view_id varchar,
  alarm_level1 integer, alarm_level2 integer, alarm_level3 integer, alarm_level4 integer, alarm_level5 integer,
  email_flag integer, sms_flag integer, sms_recv_time integer, max_sms_per_day integer, enable_flag integer);
create table if not exists stg_avmon_alarm_view_mo_map (view_id varchar not null, mo_id varchar not null,
  primary key (view_id, mo_id));
create table if not exists tf_avmon_notify (id varchar primary key, phone_no varchar, content varchar, title varchar,
  alarm_id varchar, message_type integer, send_flag integer, create_time timestamp, plan_send_time timestamp,
  sent_time timestamp);

create table if not exists tf_avmon_alarm_original (alarm_id varchar primary key, merged_alarm_id varchar,
  mo_id varchar, title varchar, content varchar, current_grade integer, first_occur_time timestamp,
  last_occur_time timestamp, kpi_code varchar, instance varchar);
create table if not exists tf_avmon_alarm_data (alarm_id varchar primary key, mo_id varchar, title varchar,
  content varchar, original_content varchar, current_grade integer, status integer, occur_times integer,
  first_occur_time timestamp, last_occur_time timestamp, kpi_code varchar, instance varchar, source varchar,
  source_type varchar, source_ip varchar, agent_ip varchar, code varchar, task_id varchar, solution varchar,
  solution_type varchar, aknowledge_by varchar, aknowledge_time timestamp, close_by varchar, close_time timestamp);
create table if not exists tf_avmon_alarm_comments (alarm_id varchar, user_id varchar, content varchar,
  content_type varchar, create_time timestamp default localtimestamp);
create table if not exists td_avmon_snmp_trap (trap_key varchar primary key, trap_content varchar,
  trap_source varchar, alarm_count integer, flag integer);

create table if not exists tf_avmon_kpi_value (agent_id varchar, amp_inst_id varchar, mo_id varchar,
  kpi_code varchar, instance varchar, kpi_time timestamp not null, data_group varchar, value varchar,
  num_value numeric, str_value varchar, create_time timestamp);
create table if not exists tf_avmon_kpi_value_hourly (agent_id varchar, amp_inst_id varchar, mo_id varchar,
  kpi_code varchar, instance varchar, kpi_time timestamp not null, max_value numeric, min_value numeric,
  avg_value numeric, max_str_value varchar, min_str_value varchar, create_time timestamp);
create table if not exists tf_avmon_kpi_value_daily (agent_id varchar, amp_inst_id varchar, mo_id varchar,
  kpi_code varchar, instance varchar, kpi_time timestamp not null, max_value numeric, min_value numeric,
  avg_value numeric, max_str_value varchar, min_str_value varchar, create_time timestamp);
create sequence if not exists kpi_value_key_seq;
create table if not exists tf_avmon_kpi_value_list (value_key numeric primary key, mo_id varchar not null,
  kpi_code varchar not null, instance varchar not null, unique (mo_id, kpi_code, instance));
create table if not exists tf_avmon_kpi_value_current (value_key numeric primary key, kpi_time timestamp,
  value varchar, num_value numeric, str_value varchar, threshold_level integer, description varchar,
  create_time timestamp);

create table if not exists selfmon_track (track_id varchar primary key, complete_time timestamp,
  process_result integer);
create table if not exists stg_avmon_available_summary (id varchar primary key, pid varchar,
  last_update_time timestamp);

-- Some statements select from dual, as on Oracle.
create or replace view dual as select localtimestamp(0) as sysdate;
