-- PostgreSQL schema of the scheduler module: tasks, schedules, their assignments,
-- the execution history of every run and the predefined task mappings.

CREATE TABLE scheduler_task (
    task_id          uuid PRIMARY KEY,
    task_name        varchar(255) NOT NULL,
    prev_task_id     uuid,
    function_type    integer NOT NULL DEFAULT 0,
    function_name    varchar(255),
    class_name       varchar(1000),
    holiday_active   integer NOT NULL DEFAULT 0,
    priority         integer NOT NULL DEFAULT 5,
    created_by       uuid,
    create_date      timestamp,
    last_updated_by  uuid,
    last_update_date timestamp
);

CREATE TABLE scheduler_schedule (
    schedule_id      uuid PRIMARY KEY,
    schedule_name    varchar(255),
    cron_expression  varchar(255),
    created_by       uuid,
    create_date      timestamp,
    last_updated_by  uuid,
    last_update_date timestamp
);

CREATE TABLE scheduler_assignment_task_schedule (
    task_id          uuid NOT NULL REFERENCES scheduler_task (task_id),
    schedule_id      uuid NOT NULL REFERENCES scheduler_schedule (schedule_id),
    admin_id         uuid,
    is_active        integer NOT NULL DEFAULT 0,
    PRIMARY KEY (task_id, schedule_id)
);

CREATE TABLE scheduler_task_execution_history (
    sequence_number  serial PRIMARY KEY,
    task_id          uuid NOT NULL,
    schedule_id      uuid NOT NULL,
    start_time       timestamp,
    end_time         timestamp,
    status           integer NOT NULL DEFAULT 0,
    admin_id         uuid,
    execution_mean   integer,
    description      text
);

CREATE TABLE scheduler_task_mapping (
    task_type        integer NOT NULL,
    task_name        varchar(255) NOT NULL,
    class_name       varchar(1000),
    function_name    varchar(255)
);
