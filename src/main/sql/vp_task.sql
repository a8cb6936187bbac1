-- The tasks that TaskServlet runs. task_status: 0 pending, 1 done, 8 or 9 failed.
CREATE TABLE IF NOT EXISTS vp_task
(
  task_id         SERIAL PRIMARY KEY,
  task_status     INTEGER NOT NULL DEFAULT 0,
  date_submitted  TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  task_type       VARCHAR(50),
  url             VARCHAR(2000),
  docstore_path   VARCHAR(1000),
  filename        VARCHAR(255),
  doc_id          INTEGER
);
